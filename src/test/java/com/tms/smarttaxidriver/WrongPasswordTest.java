package com.tms.smarttaxidriver;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WrongPasswordTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    /** Saved credentials whose password the server no longer takes, and no token to exchange. */
    @Test
    public void theSplashShowsTheServersReasonThenAsksForATokenWithTheError() throws Exception {
        run = new AppRun();
        run.prefs.edit().putString("login", "driver1").putString("password", "old").putString("host", "127.0.0.1")
                .putInt("port", run.stands.dispatch.port()).commit();
        run.launch();
        String reason = run.app.getString(R.string.connection_error_wrong_password);
        run.until(() -> run.text(R.id.splashInfo).equals(reason), 20000);
        assertEquals("", run.prefs.getString("password", ""));
        // the retry after 2 s finds no credentials and no token: the token screen, with its error
        run.pass(Duration.ofSeconds(2));
        AuthActivity auth = run.waitFor(AuthActivity.class, 10000);
        assertEquals(View.VISIBLE, auth.findViewById(R.id.lblAuthError).getVisibility());
    }
}
