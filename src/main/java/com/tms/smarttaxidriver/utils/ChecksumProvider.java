/*
 * Computes a position-weighted sum of packet bytes whose weights cycle 1 through 9, then 0, then 1
 * again.
 */
package com.tms.smarttaxidriver.utils;

/**
 * Provide checksum calculating
 */
public class ChecksumProvider {

    public static int GetChecksum(byte[] packet) {
        int sum = 0;
        int idx = 1;
        for (int i = 0; i < packet.length; i++) {
            // Bytes are signed in Java, so 0xFF contributes -1 times its weight.
            sum += packet[i] * idx;
            if (sum >= 100000) {
                sum -= 100000;
            }
            if (++idx >= 10) {
                idx -= 10;
            }
        }
        return sum;
    }
}
