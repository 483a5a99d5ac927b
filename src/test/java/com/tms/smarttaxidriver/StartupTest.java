package com.tms.smarttaxidriver;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void savedTokenIsExchangedLoginDoneAndTheDriverManualShownFirst() throws Exception {
        run = new AppRun();
        run.startWithToken("1DRV101");
        run.waitFor(DriverManualActivity.class, 20000);
        assertEquals("driver1", run.prefs.getString("login", ""));
        assertEquals(run.stands.dispatch.port(), run.prefs.getInt("port", 0));
    }
}
