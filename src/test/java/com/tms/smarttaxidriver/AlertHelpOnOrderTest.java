/*
 * Checks that a driver who is on an order and agrees to help with another driver's alert has the
 * order finished first. The finish screen opens, the app drops the order and keeps the alert's id,
 * and the server marks the order finished.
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
public class AlertHelpOnOrderTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void helpingWhileOnAnOrderFinishesTheOrderFirst() throws Exception {
        run = new AppRun();
        run.stands.dispatch.driver("driver1").settings.put("alivebusy", "1");
        run.stands.dispatch.driver("driver1").settings.put("deliverysetup", "0");
        run.stands.dispatch.assignOrder("driver1", 1, 501);
        run.signInToMap("1DRV101");
        run.fix(42.8740, 74.6050);

        // Driver2's alert is about half a kilometre from the fix above.
        int alertId = run.stands.dispatch.raiseAlert("driver2", 42.877, 74.61).id;
        run.waitFor(AlertParticipateActivity.class, 20000);
        run.click(R.id.alert_but_ok);
        run.waitFor(OrderFinishActivity.class, 10000);
        assertNull(run.taxi().CurrentOrder);
        assertEquals(alertId, run.taxi().ParticipateInResqueAlertId);
        // The server learns of the finish later, so the loop runs for up to 10 s until it does.
        run.until(() -> DispatchServer.FINISHED.equals(run.stands.dispatch.order(1, 501).state), 10000);
    }
}
