package com.tms.smarttaxidriver.trip;

import static org.junit.Assert.assertEquals;

import com.tms.smarttaxidriver.AppRun;
import com.tms.smarttaxidriver.MeterActivity;
import com.tms.smarttaxidriver.OrderFinishActivity;
import com.tms.smarttaxidriver.R;
import com.tms.smarttaxidriver.WaitingActivity;
import com.tms.smarttaxidriver.data.OrderState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class FinishTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void finishSendsTheTripsFiguresShowsThemAndTheNextOrderBecomesCurrent() throws Exception {
        run = new AppRun();
        // company 2's tariff: 90 initial with 2 km included, 16 a km, waiting 6 a minute, 10 a stop
        DispatchServer dispatch = run.stands.dispatch;
        // The login reply carries these settings, so they are set before signInToMap.
        dispatch.driver("driver3").settings.put("alivefree", "1");
        dispatch.driver("driver3").settings.put("alivebusy", "1");
        dispatch.driver("driver3").settings.put("deliverysetup", "0");
        int next = dispatch.addOrder("company=2|category=1|address=ул. Ибраимова 1|lat=42.87|lng=74.6").id;
        run.signInToMap("1DRV201");
        run.assignOrder("driver3", 2, 701);
        // This order is held as next, so it is the one that finishing 701 promotes.
        run.assignOrder("driver3", 2, next);
        run.fix(42.868, 74.59);
        run.click(R.id.map_but_on_place);
        run.click(R.id.map_but_on_board);
        run.waitFor(MeterActivity.class, 10000);
        // 0.033 degrees south along the meridian, 3666.0 m, into the fare region Джал (50)
        run.fix(42.835, 74.59);
        run.click(R.id.meter_but_wait);
        run.waitFor(WaitingActivity.class, 10000);
        run.pass(Duration.ofMillis(90500));
        run.click(R.id.waiting_but_finish);
        run.confirm();
        run.waitFor(OrderFinishActivity.class, 10000);

        // 3.66 km: 90 + 1.66 x 16 = 116.56; 90 s: 2 x 6 + 10 = 22; fare 50
        assertEquals("189 СОМ", run.text(R.id.finish_total_sum));
        // The total above is 116.56 + 22 + 50 = 188.56, rounded to 189.
        assertEquals("01:30", run.text(R.id.finish_tw_total_time));
        assertEquals("3.66 КМ", run.text(R.id.finish_tw_miliage));
        assertEquals("117 СОМ", run.text(R.id.finish_tw_mileage_cost));
        assertEquals("01:30 / 22 СОМ", run.text(R.id.finish_tw_waiting_time));
        assertEquals("50 СОМ", run.text(R.id.finish_tw_fair_sum));
        // The finish may reach the server after the screen opens, so the order's state is polled
        // for up to 10 s.
        run.until(() -> dispatch.order(2, 701).state.equals(DispatchServer.FINISHED), 10000);
        // 3666 m goes out as 3.67 km although the screen shows 3.66, and 138.56 is mileage plus
        // waiting without the fare.
        assertEquals(Arrays.asList("2", "701", "0", "3.67", "138.56", "50.00", "90", "22.00", "0.0"),
                Arrays.asList(dispatch.order(2, 701).finish));

        assertEquals(next, run.taxi().CurrentOrder.OrderId);
        assertEquals(OrderState.GoingToClient, run.taxi().TaxiState);
        assertEquals(next, dispatch.driver("driver3").current.id);
    }
}
