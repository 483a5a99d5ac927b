package com.tms.smarttaxidriver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tms.smarttaxidriver.data.OrderIdentifier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DispatchServer.Order;

@RunWith(RobolectricTestRunner.class)
public class PushNewOrderTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void aNewOrderPushAddsTheOrdersOfTheDriversCategoryWithTheNewOrderSound() throws Exception {
        run = new AppRun();
        run.startProviders();
        // the order list is polled at login only: new orders come by push alone
        run.stands.dispatch.driver("driver1").settings.put("alivefree", "600");
        run.signInToMap("1DRV101");
        run.until(() -> run.taxi().getOrders() != null, 20000);
        Order economy = run.stands.dispatch.addOrder("company=1|category=1|address=ул. Боконбаева 120|lat=42.8745|lng=74.6080");
        Order business = run.stands.dispatch.addOrder("company=1|category=2|address=ул. Ахунбаева 97|lat=42.8450|lng=74.6050");
        run.sounds().clearPlayed();

        run.push(run.stands.dispatch.newOrdersPush(economy, business));
        assertTrue(run.taxi().isOrderExists(new OrderIdentifier(1, economy.id), false));
        assertFalse(run.taxi().isOrderExists(new OrderIdentifier(1, business.id), false));
        assertTrue(run.sounds().wasResourcePlayed(R.raw.neworder_ring));
    }

    @Test
    public void anOrderThatCameByPushIsNotNewAgainWhenTheNextPollReloadsTheList() throws Exception {
        run = new AppRun();
        run.startProviders();
        run.stands.dispatch.driver("driver1").settings.put("alivefree", "3");
        run.signInToMap("1DRV101");
        // the second poll finds the list unchanged: the order and its push come before the next one
        poll(42.87);
        poll(42.88);
        Order order = run.stands.dispatch.addOrder("company=1|category=1|address=ул. Боконбаева 120|lat=42.8745|lng=74.6080");
        run.push(run.stands.dispatch.newOrdersPush(order));
        assertTrue(run.taxi().isOrderExists(new OrderIdentifier(1, order.id), false));
        run.sounds().clearPlayed();
        // that poll reloads the list, done by the poll after it
        poll(42.89);
        poll(42.90);
        assertFalse(run.sounds().wasResourcePlayed(R.raw.neworder_ring));
    }

    /** A fix, back once the app's next poll has brought it to the server. */
    private void poll(double lat) {
        run.fix(lat, 74.61);
        run.until(() -> run.stands.dispatch.driver("driver1").lat == lat, 10000);
    }
}
