/*
 * Converts between an int and a 4-byte little-endian array, with the least significant byte first,
 * so getBytes(1) yields {1, 0, 0, 0}.
 */
package com.tms.smarttaxidriver.utils;

public class BitConverter {

    public static byte[] getBytes(int value) {

        java.nio.ByteBuffer bb = java.nio.ByteBuffer.allocate(4);
        bb.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        bb.putInt(value);
        return bb.array();
    }

    public static int getInt32(byte[] value) {

        if (value.length > 4) {
            throw new IllegalArgumentException();
        }
        // Shorter arrays fill only the low bytes and the rest stay zero, so {1, 2} reads back as 1
        // + 2*256 = 513.
        java.nio.ByteBuffer byteBuffer = java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(value);
        byteBuffer.rewind();

        return byteBuffer.getInt();

    }
}
