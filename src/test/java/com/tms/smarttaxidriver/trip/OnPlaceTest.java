package com.tms.smarttaxidriver.trip;

import static org.junit.Assert.assertEquals;

import com.tms.smarttaxidriver.AppRun;
import com.tms.smarttaxidriver.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class OnPlaceTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void onPlaceReachesTheServerAndThePanelCountsTheFreeMinutesThenThePaidWaiting() throws Exception {
        run = new AppRun();
        run.stands.dispatch.driver("driver1").settings.put("alivefree", "1");
        run.stands.dispatch.driver("driver1").settings.put("deliverysetup", "0");
        run.signInToMap("1DRV101");
        run.assignOrder("driver1", 1, 501);
        run.click(R.id.map_but_on_place);
        run.until(() -> run.stands.dispatch.order(1, 501).state.equals(DispatchServer.ON_PLACE), 10000);

        // three free minutes (the seed's freewaiting) count down
        run.pass(Duration.ofMillis(60500));
        assertEquals("02:00", run.text(R.id.map_tw_waiting));
        // then the paid time and its cost take turns every 5 s: one paid minute shown, then
        // 65 s = 2 started minutes at 5 plus one stop fee of 10
        run.pass(Duration.ofSeconds(180));
        assertEquals("01:00", run.text(R.id.map_tw_waiting));
        run.pass(Duration.ofSeconds(5));
        assertEquals("20 СОМ", run.text(R.id.map_tw_waiting));
    }
}
