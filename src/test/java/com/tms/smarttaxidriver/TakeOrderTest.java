/*
 * Follows one order from the list through acceptance, arrival and boarding, then takes a second
 * order from the meter's list as the next one. Each step is checked on both sides. On the dispatch
 * stand these are the order's holder and state and the driver's current and next orders; in the
 * app they are the toasts and the taxi's orders.
 */
package com.tms.smarttaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class TakeOrderTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void anOrderTakenFromTheListAsCurrentThenAnotherFromTheMeterAsNext() throws Exception {
        run = new AppRun();
        DispatchServer dispatch = run.stands.dispatch;
        DispatchServer.Driver driver = dispatch.driver("driver1");
        // no delivery time to choose: the map shows the order at once
        driver.settings.put("deliverysetup", "0");
        run.prefs.edit().putBoolean("showorderslistfilterexplanation", false).commit();
        run.signInToMap("1DRV101");
        run.click(R.id.btn_main_menu_back);
        run.waitFor(OrdersListActivity.class, 10000);
        // news, news, 501, 502, 503, 701
        run.until(() -> run.rows(R.id.ordersList).size() == 6, 20000);
        // Row 2 is order 501, the first order after the two news rows.
        run.clickRow(R.id.ordersList, 2);
        run.waitFor(ConfirmOrderActivity.class, 10000);
        run.click(R.id.confirm_but_ok);
        run.waitFor(MapActivity.class, 20000);
        assertTrue(ShadowToast.showedToast(run.app.getString(R.string.order_accepted_for_execution)));
        // The stand records driver1 as the holder and 501 as its current order, as the same
        // objects.
        assertSame(driver, dispatch.order(1, 501).holder);
        assertSame(dispatch.order(1, 501), driver.current);

        run.click(R.id.map_but_on_place);
        // The stand's order state is awaited before boarding, so the on-place press is confirmed
        // first.
        run.until(() -> DispatchServer.ON_PLACE.equals(dispatch.order(1, 501).state), 10000);
        run.click(R.id.map_but_on_board);
        run.waitFor(MeterActivity.class, 10000);
        // news, news, 502, 503, 701
        run.until(() -> run.rows(R.id.meter_lv_orders).size() == 5, 20000);
        // Row 2 is now order 502.
        run.clickRow(R.id.meter_lv_orders, 2);
        run.waitFor(ConfirmOrderActivity.class, 10000);
        run.click(R.id.confirm_but_ok);
        // The confirmation screen finishing marks the acceptance as done.
        run.until(() -> run.current.isFinishing(), 20000);
        assertEquals(run.app.getString(R.string.order_accepted_for_execution), run.toast());
        // Taken during a trip, 502 becomes the driver's next order, not the current one.
        assertSame(dispatch.order(1, 502), driver.next);
        assertEquals(502, run.taxi().getNextOrder().OrderId);
    }
}
