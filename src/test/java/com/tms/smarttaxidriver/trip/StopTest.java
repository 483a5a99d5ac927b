/*
 * Puts driver3 of company 2 on board, opens a stop for 90 s and checks the waiting time, its cost
 * and the running sum. A new position then ends the stop, and the meter screen must return showing
 * the same sum.
 */
package com.tms.smarttaxidriver.trip;

import static org.junit.Assert.assertEquals;

import com.tms.smarttaxidriver.AppRun;
import com.tms.smarttaxidriver.MeterActivity;
import com.tms.smarttaxidriver.R;
import com.tms.smarttaxidriver.WaitingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StopTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void aStopCountsWaitingAndItsCostAndMovingAgainReturnsToTheMeter() throws Exception {
        run = new AppRun();
        // company 2's tariff: 90 initial with 2 km included, waiting 6 a minute, 10 a stop
        run.driver3OnBoard();
        run.click(R.id.meter_but_wait);
        run.waitFor(WaitingActivity.class, 10000);

        // 90 s: 2 started minutes at 6 and one stop fee
        run.pass(Duration.ofMillis(90500));
        assertEquals("01:30", run.text(R.id.waiting_tw_wait));
        assertEquals("22 СОМ", run.text(R.id.waiting_tw_waiting_cost));
        // 112 is the initial 90, with no distance yet, plus the stop's 22.
        assertEquals("112 СОМ", run.text(R.id.waiting_tw_cost));

        // 0.01 degrees north is about 1.1 km, within the included 2 km, so the move adds nothing
        // to the sum.
        run.fix(42.878, 74.59);
        run.pass(Duration.ofSeconds(1));
        run.waitFor(MeterActivity.class, 10000);
        run.pass(Duration.ofSeconds(1));
        // the closed stop stays in the sum
        assertEquals("112 СОМ", run.text(R.id.meter_tw_sum));
    }
}
