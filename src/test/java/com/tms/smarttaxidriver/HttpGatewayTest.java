/*
 * Signs in with a gateway address saved in advance that points at the stub HTTP server, then stops
 * the dispatch stub. It then feeds a GPS fix and waits until driver1's latitude at the dispatch
 * stub matches it, so the report must have gone through the gateway.
 */
package com.tms.smarttaxidriver;

import com.tms.smarttaxidriver.utils.GlobalSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class HttpGatewayTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    /** The gateway's address, as the connect screen saves it, and a dispatch port that stops taking connections. */
    @Test
    public void afterAFailedRequestTheNextAliveGoesThroughTheGateway() throws Exception {
        run = new AppRun();
        DispatchServer dispatch = run.stands.dispatch;
        dispatch.driver("driver1").settings.put("alivefree", "1");
        // Saved as the stub's manual version, so the start goes straight to MapActivity instead of
        // stopping on the manual screen.
        run.prefs.edit().putString(GlobalSettings.DriverManualVersionKeyName, dispatch.manualVersion())
                .putString(GlobalSettings.GatewayUrlKeyName, "http://127.0.0.1:" + run.stands.http.port()).commit();
        run.startWithToken("1DRV101");
        run.waitFor(MapActivity.class, 30000);
        dispatch.stop();
        run.fix(42.87, 74.61);
        // Compared with ==, so the stub must end up holding exactly the fixed 42.87.
        run.until(() -> dispatch.driver("driver1").lat == 42.87, 10000);
    }
}
