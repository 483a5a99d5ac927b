/*
 * Blocks the calling thread in whole one-second sleeps until the requested time is covered, so
 * 1500 ms sleeps twice.
 */
package com.tms.smarttaxidriver.utils;

public class DelayProvider {

    public static void delay(int milliSeconds) {
        int passed = 0;
        int millis = 1000;
        while (passed < milliSeconds) {
            passed += 1000;
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
