/*
 * Checks reporting an order as bad from the map: the reason picked is sent, and the stand's
 * verdict decides what the map shows next. The fifth popup entry sends no reason and opens the
 * chat instead. The three cases run in order on one signed-in driver, and the third reuses order
 * 502, which the second left current.
 */
package com.tms.smarttaxidriver.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tms.smarttaxidriver.AppRun;
import com.tms.smarttaxidriver.CancelOrderActivity;
import com.tms.smarttaxidriver.MapActivity;
import com.tms.smarttaxidriver.PrivateMessagesActivity;
import com.tms.smarttaxidriver.R;
import com.tms.smarttaxidriver.data.OrderState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class BadOrderTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void aBadOrderWaitsForTheVerdictThenTheMapIsFreeOrStillOnTheOrder() throws Exception {
        run = new AppRun();
        DispatchServer dispatch = run.stands.dispatch;
        dispatch.driver("driver1").settings.put("alivefree", "1");
        // With no delivery time to choose, an assigned order goes straight to the map.
        dispatch.driver("driver1").settings.put("deliverysetup", "0");
        run.signInToMap("1DRV101");

        // confirmed: the driver is free of the order
        run.assignOrder("driver1", 1, 501);
        run.click(R.id.map_but_false_order);
        // Entry 0 of the reasons popup; its text is the reason the stand records.
        run.pickFromPopup(0);
        run.waitFor(CancelOrderActivity.class, 10000);
        run.until(() -> dispatch.order(1, 501).state.equals(DispatchServer.BAD), 10000);
        assertEquals("Клиент не вышел", dispatch.order(1, 501).badReason);
        // A confirmed verdict frees the driver of the order.
        dispatch.badOrderVerdict(1, 501, true);
        run.waitFor(MapActivity.class, 20000);
        assertEquals(OrderState.Free, run.taxi().TaxiState);
        assertNull(run.taxi().CurrentOrder);

        // refused: back on the order, going to the client
        run.assignOrder("driver1", 1, 502);
        run.click(R.id.map_but_false_order);
        run.pickFromPopup(1);
        run.waitFor(CancelOrderActivity.class, 10000);
        run.until(() -> dispatch.order(1, 502).state.equals(DispatchServer.BAD), 10000);
        // A refused verdict puts the driver back on the order, going to the client.
        dispatch.badOrderVerdict(1, 502, false);
        run.waitFor(MapActivity.class, 20000);
        assertEquals(OrderState.GoingToClient, run.taxi().TaxiState);
        assertEquals(502, run.taxi().CurrentOrder.OrderId);

        // another reason: no reason sent, the chat opens
        run.click(R.id.map_but_false_order);
        // Entry 4 opens the chat rather than the cancel screen.
        run.pickFromPopup(4);
        run.waitFor(PrivateMessagesActivity.class, 10000);
        run.until(() -> dispatch.order(1, 502).state.equals(DispatchServer.BAD), 10000);
        // The stand still marks the order bad, but with an empty reason.
        assertEquals("", dispatch.order(1, 502).badReason);
    }
}
