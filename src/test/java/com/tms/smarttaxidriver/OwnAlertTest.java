/*
 * Checks the driver's own SOS. Cancelling the alert screen sends no alert command. Confirming
 * sends one, hides the OK button at once, and keeps the screen open while the app polls the alert
 * status. The operator's resolution then takes the app back to the map with the alert state
 * cleared.
 */
package com.tms.smarttaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OwnAlertTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void sosIsSentHeldUntilTheOperatorResolvesItThenTheMapReturns() throws Exception {
        run = new AppRun();
        run.signInToMap("1DRV101");

        // cancel before OK sends nothing
        run.click(R.id.btn_main_menu_alert);
        run.waitFor(AlertActivity.class, 10000);
        run.click(R.id.alert_but_cancel);
        run.waitFor(MapActivity.class, 10000);
        assertNull(run.stands.dispatch.lastCommand("driver1", "alert"));

        // OK sends the alert; while the stand-in holds it the screen stays and keeps asking
        run.click(R.id.btn_main_menu_alert);
        AlertActivity alert = run.waitFor(AlertActivity.class, 10000);
        run.click(R.id.alert_but_ok);
        // The OK button is gone straight after the click, before the server is seen holding the
        // alert.
        assertEquals(View.GONE, alert.findViewById(R.id.alert_but_ok).getVisibility());
        run.until(() -> run.stands.dispatch.alertOf("driver1") != null, 10000);
        // chkaltsts is awaited as the status-check command; after it and half a second more, the
        // alert screen must still be current and not finishing.
        run.until(() -> run.stands.dispatch.lastCommand("driver1", "chkaltsts") != null, 20000);
        run.loop(500);
        assertSame(alert, run.current);
        assertFalse(alert.isFinishing());

        // the operator resolves it: the next check returns to the map
        run.stands.dispatch.resolveAlert("driver1");
        run.waitFor(MapActivity.class, 20000);
        assertFalse(run.taxi().IsInAlertState);
    }
}
