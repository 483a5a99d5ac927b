/*
 * Opens a street order from the main menu. The server's fromstreet creates an order for the
 * driver's company and category at his last reported position, holds it for him and sets it on
 * board at once. The test checks that the server and the app agree on that order and that the
 * meter counts time and sum.
 */
package com.tms.smarttaxidriver.trip;

import static org.junit.Assert.assertEquals;

import com.tms.smarttaxidriver.AppRun;
import com.tms.smarttaxidriver.MeterActivity;
import com.tms.smarttaxidriver.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class StreetOrderTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void aStreetOrderOpensOnTheServerAndTheMeterRunsOnTheStreetTariff() throws Exception {
        run = new AppRun();
        run.signInToMap("1DRV101");
        run.click(R.id.btn_main_menu_from_street);
        run.confirm();
        run.waitFor(MeterActivity.class, 20000);

        DispatchServer.Order order = run.stands.dispatch.driver("driver1").current;
        assertEquals(DispatchServer.ON_BOARD, order.state);
        assertEquals(order.id, run.taxi().CurrentOrder.OrderId);
        run.pass(Duration.ofMillis(5500));
        assertEquals("00:05", run.text(R.id.meter_tw_time));
        // the street initial cost of company 1's tariff, 2 km included
        assertEquals("70 СОМ", run.text(R.id.meter_tw_sum));
    }
}
