/*
 * Measures elapsed seconds on the creating thread's looper. A Runnable that reposts itself with no
 * delay recomputes timeInMillies as the uptime since start plus timeSwap, which is the total
 * banked by pause.
 */
package com.tms.smarttaxidriver.meters;

import android.os.Handler;
import android.os.SystemClock;

public class SecondsMeter {
    private long startTime = 0;
    private long timeSwap = 0;
    private long timeInMillies = 0;

    private Handler myHandler = new Handler();
    private Runnable updateTimer = new Runnable() {
        public void run() {
            timeInMillies = SystemClock.uptimeMillis() - startTime + timeSwap;

            myHandler.postDelayed(this, 0L);
        }
    };


    public void start() {
        startTime = SystemClock.uptimeMillis();
        myHandler.postDelayed(updateTimer, 0);
    }

    public void stop() {
        // Clears the banked time but not timeInMillies, so getSeconds keeps returning the last
        // value until the next start.
        timeSwap = 0;
        myHandler.removeCallbacks(updateTimer);
    }

    public void pause() {
        myHandler.removeCallbacks(this.updateTimer);
        // timeInMillies already includes the time accumulated before this run
        timeSwap = this.timeInMillies;
    }

    public long getSeconds() {
        return this.timeInMillies / 1000;
    }
}
