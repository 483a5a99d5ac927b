/*
 * Starts each given Runnable on its own newly created thread, with no pooling.
 */
package com.tms.smarttaxidriver.utils;

public class ThreadHelper {
    /**
     * Runs Runnable in new thread
     *
     * @param func Runnable for run
     */
    public static void runInNewThread(Runnable func) {
        new Thread(func).start();
    }
}
