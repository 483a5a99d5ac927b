package com.tms.smarttaxidriver.trip;

import static org.junit.Assert.assertEquals;

import com.tms.smarttaxidriver.AppRun;
import com.tms.smarttaxidriver.MeterActivity;
import com.tms.smarttaxidriver.PrivateMessagesActivity;
import com.tms.smarttaxidriver.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class OnBoardTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void onBoardSendsThePositionAndTheMeterCountsTimeDistanceAndSum() throws Exception {
        run = new AppRun();
        // company 2's tariff: 90 initial with 2 km included, then 16 a km at any hour
        run.driver3OnBoard();

        run.until(() -> run.stands.dispatch.order(2, 701).state.equals(DispatchServer.ON_BOARD), 10000);
        String[] brd = run.stands.dispatch.lastCommand("driver3", "brd");
        assertEquals(Arrays.asList("2", "701", "0", "74.59", "42.868"), Arrays.asList(brd));
        run.pass(Duration.ofMillis(10500));
        assertEquals("00:10", run.text(R.id.meter_tw_time));
        assertEquals("90 СОМ", run.text(R.id.meter_tw_sum));

        // 0.03 degrees north along the meridian: 3332.7 m, 1.33 km past the included 2
        run.fix(42.898, 74.59);
        run.pass(Duration.ofSeconds(1));
        assertEquals("3,33 КМ", run.text(R.id.meter_tw_mileage));
        assertEquals("111 СОМ", run.text(R.id.meter_tw_sum));
        // the chat from the meter and Back, which leads through the map to the meter: the trip goes on
        run.click(R.id.btn_helper_menu_messages);
        run.waitFor(PrivateMessagesActivity.class, 10000).onBackPressed();
        run.waitFor(MeterActivity.class, 10000);
        assertEquals("3,33 КМ", run.text(R.id.meter_tw_mileage));
        // 0.02 more: 5554.5 m in all, 3.55 km at 16
        run.fix(42.918, 74.59);
        run.pass(Duration.ofSeconds(1));
        assertEquals("5,55 КМ", run.text(R.id.meter_tw_mileage));
        assertEquals("147 СОМ", run.text(R.id.meter_tw_sum));
        assertEquals("00:12", run.text(R.id.meter_tw_time));
    }
}
