/*
 * Integer codes for the new-order sound choice: mute, ring, bird or knock.
 */
package com.tms.smarttaxidriver.data;

public class NewOrderSoundType
{
    public final static int Mute = 0;
    public final static int Ring = 1;
    public final static int Bird = 2;
    public final static int Knock = 3;
}
