/*
 * Checks two failing on-place reports for driver1 of company 1. First, an order the operator has
 * cancelled leads through the cancel screen back to a free map with no current order. Then, with
 * the server stopped, a false-order report made after on place leaves the taxi waiting for its
 * confirmation, even past the on-place retry timeout.
 */
package com.tms.smarttaxidriver.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tms.smarttaxidriver.AppRun;
import com.tms.smarttaxidriver.CancelOrderActivity;
import com.tms.smarttaxidriver.MapActivity;
import com.tms.smarttaxidriver.R;
import com.tms.smarttaxidriver.data.OrderState;
import com.tms.smarttaxidriver.utils.GlobalSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnPlaceRefusedTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void onPlaceForAnOrderTheOperatorCancelledShowsTheCancelScreenThenTheFreeMap() throws Exception {
        run = new AppRun();
        run.stands.dispatch.driver("driver1").settings.put("alivefree", "1");
        run.stands.dispatch.driver("driver1").settings.put("deliverysetup", "0");
        run.signInToMap("1DRV101");
        run.assignOrder("driver1", 1, 501);
        // Cancelling releases 501 without promoting a next order and marks it cancelled, so the
        // server refuses the coming on-place report as no longer the driver's.
        run.stands.dispatch.cancelOrder(1, 501);
        run.click(R.id.map_but_on_place);

        run.waitFor(CancelOrderActivity.class, 10000);
        run.waitFor(MapActivity.class, 10000);
        assertEquals(OrderState.Free, run.taxi().TaxiState);
        assertNull(run.taxi().CurrentOrder);

        // the server can't be reached: on place is retried after a while, but not for a false order
        run.assignOrder("driver1", 1, 502);
        run.stands.dispatch.stop();
        run.click(R.id.map_but_on_place);
        run.click(R.id.map_but_false_order);
        run.pickFromPopup(0);
        run.waitFor(CancelOrderActivity.class, 10000);
        run.loop(GlobalSettings.OnPlaceRepeatCommandTimeout + 2000);
        assertEquals(OrderState.BadOrderWaitingConfirmation, run.taxi().TaxiState);
    }
}
