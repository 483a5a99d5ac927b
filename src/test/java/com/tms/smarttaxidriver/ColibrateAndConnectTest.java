/*
 * Runs the connect screen against the stub dispatch server while changing the stub driver's
 * access, balance and saved password. For each change it checks, through refused, that the screen
 * shows the server's reason text with the matching icon. The screen retries on its own, and
 * run.pass advances time so that the next attempt meets the changed stub. The last part destroys a
 * screen while its connect task is still waiting on the stub, and checks that no intent follows.
 */
package com.tms.smarttaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubs.DispatchServer;
import stubs.DispatchServer.Driver;

@RunWith(RobolectricTestRunner.class)
public class ColibrateAndConnectTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void theConnectScreenShowsEachReasonOfTheServerWithItsIcon() throws Exception {
        run = new AppRun();
        run.signInToMap("1DRV101");
        Driver driver = run.stands.dispatch.driver("driver1");
        driver.access = "forbidden";
        // Built directly instead of reached by navigation, and stored in run.current so run.text
        // reads from it.
        run.current = Robolectric.buildActivity(ColibrateAndConnectActivity.class).setup().get();
        refused(DispatchServer.FORBIDDEN_DEVICE, R.drawable.banned);

        driver.access = "ok";
        driver.balance = -50;
        // Ten seconds let the screen's next connect attempt run against the changed stub.
        run.pass(Duration.ofSeconds(10));
        refused(DispatchServer.TOPUP_BALANCE, R.drawable.no_money);

        driver.balance = 100;
        run.prefs.edit().putString("password", "changed").commit();
        run.pass(Duration.ofSeconds(10));
        refused(DispatchServer.WRONG_PASSWORD, R.drawable.banned);
        // the wrong password's reply clears the credentials: the driver signs in anew
        run.pass(Duration.ofSeconds(2));
        assertTrue(run.waitFor(AuthActivity.class, 10000).getIntent().getBooleanExtra("ShowError", false));

        // with a new token: a locked account is not tried again
        driver.access = "locked";
        // Restoring a token lets a freshly built screen try to connect again.
        run.prefs.edit().putString("token", "1DRV101").commit();
        run.current = Robolectric.buildActivity(ColibrateAndConnectActivity.class).setup().get();
        refused(DispatchServer.ACCOUNT_LOCKED, R.drawable.connect_to_server);
        driver.access = "ok";
        // Access is back to ok, yet after thirty seconds plus a second of looping the screen is
        // still open, so the locked reply was not retried.
        run.pass(Duration.ofSeconds(30));
        run.loop(1000);
        assertFalse(run.current.isFinishing());

        // a screen left while it connects opens no other screen
        ActivityController<ColibrateAndConnectActivity> screen;
        AsyncTask<?, ?, ?> connecting;
        // the server answers only once the screen is gone
        synchronized (run.stands.dispatch) {
            screen = Robolectric.buildActivity(ColibrateAndConnectActivity.class).setup();
            // Idles the main looper so the screen's start has created prepareTask before it is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            connecting = ReflectionHelpers.getField(screen.get(), "prepareTask");
            // Destroyed inside the block, before the stub can answer.
            screen.pause().stop().destroy();
        }
        // Waits for the background task to end, since only then could it ask for another screen.
        run.until(() -> connecting.getStatus() == AsyncTask.Status.FINISHED, 20000);
        // No intent was asked, so the destroyed screen started nothing.
        assertNull(run.takeAsked());
    }

    /**
     * Polls up to 20 seconds for the reason text, then compares the resource id the action icon
     * was created from.
     */
    private void refused(String reason, int icon) {
        run.until(() -> run.text(R.id.colibration_twInfo).equals(reason), 20000);
        ImageView action = run.current.findViewById(R.id.colibration_iwAction);
        assertEquals(icon, shadowOf(action.getDrawable()).getCreatedFromResId());
    }
}
