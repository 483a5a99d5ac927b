/*
 * Checks the two refusals when taking an order from the list. The first is an order beyond the
 * radius the server sets; the second is an order the dispatcher gives to another driver while the
 * confirmation screen is open. Both end back on the orders list with a toast, and no current order
 * remains.
 */
package com.tms.smarttaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class TakeOrderRefusedTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void anOrderTooFarOrTakenMeanwhileByAnotherDriverIsNotTaken() throws Exception {
        run = new AppRun();
        DispatchServer dispatch = run.stands.dispatch;
        DispatchServer.Driver driver = dispatch.driver("driver1");
        // The radius check is on with a 1.0 km radius, so from the position below 502 is near
        // enough and 701 is not.
        driver.settings.put("radiuscheck", "1");
        driver.settings.put("curradius", "1.0");
        driver.settings.put("alivefree", "1");
        run.prefs.edit().putBoolean("showorderslistfilterexplanation", false).commit();
        run.signInToMap("1DRV101");
        // 0.73 km from order 502, 2.17 km from 701
        run.fix(42.8790, 74.6120);
        run.click(R.id.btn_main_menu_back);
        run.waitFor(OrdersListActivity.class, 10000);
        // news, news, 501, 502, 503, 701
        run.until(() -> run.rows(R.id.ordersList).size() == 6, 20000);

        // Row 5 is order 701, 2.17 km away and beyond the 1.0 km radius; the confirmation screen
        // opens and then returns to the list.
        run.clickRow(R.id.ordersList, 5);
        run.waitFor(ConfirmOrderActivity.class, 10000);
        run.waitFor(OrdersListActivity.class, 10000);
        assertEquals(run.app.getString(R.string.confirm_order_choice_order_more_near_msg), run.toast());

        // The count is awaited again so that row 3 is order 502 when clicked.
        run.until(() -> run.rows(R.id.ordersList).size() == 6, 20000);
        run.clickRow(R.id.ordersList, 3);
        run.waitFor(ConfirmOrderActivity.class, 10000);
        // The order is given to driver2 while driver1's confirmation screen is still open.
        dispatch.assignOrder("driver2", 1, 502);
        run.waitFor(OrdersListActivity.class, 20000);
        assertEquals(run.app.getString(R.string.confirm_order_order_has_already_been_processing_msg), run.toast());
        assertNull(run.taxi().CurrentOrder);
    }
}
