/*
 * Follows an order that the dispatch server assigns to driver1 while the order list is open. The
 * app must switch to the map with order 503 as the current order and post notification 1 with its
 * address. When the operator cancels the order, the cancel screen must appear exactly once and the
 * current order must be cleared.
 */
package com.tms.smarttaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class OperatorOrderTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void anOrderTheOperatorSetsIsTheCurrentOneOnTheMapAndItsCancelIsSaid() throws Exception {
        run = new AppRun();
        DispatchServer dispatch = run.stands.dispatch;
        dispatch.driver("driver1").settings.put("alivefree", "1");
        dispatch.driver("driver1").settings.put("alivebusy", "1");
        // no delivery time to choose: the map shows the order at once
        dispatch.driver("driver1").settings.put("deliverysetup", "0");
        // Turning this preference off keeps the filter explanation dialog from opening over the
        // order list, which OrdersListTest shows it otherwise does.
        run.prefs.edit().putBoolean("showorderslistfilterexplanation", false).commit();
        run.signInToMap("1DRV101");
        run.click(R.id.btn_main_menu_back);
        run.waitFor(OrdersListActivity.class, 10000);

        dispatch.assignOrder("driver1", 1, 503);
        run.waitFor(MapActivity.class, 20000);
        assertEquals(503, run.taxi().CurrentOrder.OrderId);
        assertTrue(run.text(R.id.map_tw_address).contains("ул. Токтогула 110"));
        // Notification id 1 must carry the app name as its title and the address in upper case,
        // while the map shows the address in its original case.
        Notification notification = shadowOf((NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(run.app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertTrue(shadowOf(notification).getContentText().toString().contains("УЛ. ТОКТОГУЛА 110"));

        dispatch.cancelOrder(1, 503);
        run.waitFor(CancelOrderByOperatorActivity.class, 20000);
        // once: the map left for the order list earlier no longer hears order events
        assertNull(run.takeAsked());
        // The cancel screen shows the client-cancel text even though the operator issued the
        // cancel.
        assertEquals(run.app.getString(R.string.order_Canceled_by_client), run.text(R.id.ordercancel_tw_info));
        // Cancelling clears CurrentOrder, so any code that reads it after this point must handle
        // null.
        assertNull(run.taxi().CurrentOrder);
    }
}
