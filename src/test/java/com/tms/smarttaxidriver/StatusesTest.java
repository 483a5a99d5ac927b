/*
 * Checks the statuses screen: the status it shows and the buttons it enables, a chosen status
 * reaching both the dispatch stand and the app, and the refusal to open the screen once an order
 * is active. Alive periods of one second, for a free and for a busy driver, let the stand's
 * changes reach the app within the waits.
 */
package com.tms.smarttaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class StatusesTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void aStatusChosenReachesTheServerAndWithAnActiveOrderTheScreenDoesNotOpen() throws Exception {
        run = new AppRun();
        DispatchServer dispatch = run.stands.dispatch;
        DispatchServer.Driver driver = dispatch.driver("driver1");
        driver.settings.put("alivefree", "1");
        driver.settings.put("alivebusy", "1");
        run.signInToMap("1DRV101");
        run.click(R.id.btn_helper_menu_status);
        run.waitFor(StatusesActivity.class, 10000);
        // The header is the current-status format filled with the free status name, and the free
        // button is disabled because that is already the status.
        assertEquals(run.app.getString(R.string.current_status_format, run.app.getString(R.string.status_free)),
                run.text(R.id.status_tw_current_status));
        assertFalse(run.current.findViewById(R.id.status_but_free).isEnabled());

        run.click(R.id.status_but_dinner);
        run.waitFor(MapActivity.class, 10000);
        run.until(() -> run.app.getString(R.string.status_has_changed).equals(run.toast()), 10000);
        // Status id 2 is what the stand and the app both record for the dinner choice.
        assertEquals(2, driver.status);
        assertEquals(2, run.taxi().CurrentTaxi.StatusId);

        // an order set by the operator while the balance is shown
        run.click(R.id.btn_helper_menu_balance);
        run.waitFor(BalanceActivity.class, 10000);
        // The order is assigned on the stand while another screen is in front, so the app learns
        // of it only through its own polling.
        dispatch.assignOrder("driver1", 1, 503);
        run.until(() -> run.taxi().CurrentOrder != null, 20000);
        // The button stays enabled; the refusal comes only on click, as a toast.
        assertTrue(run.current.findViewById(R.id.btn_helper_menu_status).isEnabled());
        run.click(R.id.btn_helper_menu_status);
        assertEquals(run.app.getString(R.string.msg_have_active_order), run.toast());
        // Drains every activity started so far and checks that none of them is the statuses
        // screen.
        for (Intent started; (started = shadowOf(run.app).getNextStartedActivity()) != null; )
            assertNotEquals(StatusesActivity.class.getName(), started.getComponent().getClassName());
    }
}
