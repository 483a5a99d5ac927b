/*
 * Checks the start-up path from a saved token: the token exchange, the login reply stored in the
 * prefs and the taxi controller, and the driver manual shown before the map. Two more tests use
 * Robolectric shadows to set conditions before start. One denies permissions and checks the
 * splash's dialog; the other removes the network and checks how often the no-network dialog comes
 * back.
 */
package com.tms.smarttaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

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
        DriverManualActivity manual = run.waitFor(DriverManualActivity.class, 20000);
        assertEquals("driver1", run.prefs.getString("login", ""));
        // The saved port is the dispatch stand's, so the login went to the server that the
        // exchange reply named.
        assertEquals(run.stands.dispatch.port(), run.prefs.getInt("port", 0));
        // the login reply, read through LoginParser, set the driver and the service addresses
        assertEquals("101", run.taxi().CurrentTaxi.BoardNumber);
        // The route address is built on the port of the in-process HTTP stand.
        assertEquals("http://127.0.0.1:" + run.stands.http.port() + "/route", run.taxi().RoadServiceUrl);
        // the driver manual that the login named is shown; its OK goes to the map
        WebView page = manual.findViewById(R.id.drivermanual_webView);
        assertTrue(shadowOf(page).getLastLoadData().data.contains("Памятка водителя"));
        // whole, with the entities' own ';'
        assertTrue(shadowOf(page).getLastLoadData().data.contains("&laquo;В машине&raquo;"));
        run.click(R.id.confirm_but_ok);
        run.waitFor(MapActivity.class, 10000);
    }

    @Test
    public void twoPermissionsDeniedAreAskedForInOneDialog() throws Exception {
        run = new AppRun();
        // Both permissions are denied before start, so the splash has to ask for them.
        shadowOf(run.app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        SplashActivity splash = (SplashActivity) run.startWithToken("1DRV101");
        PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        // Both permissions are asked for in a single request.
        assertEquals(2, asked.requestedPermissions.length);
        // Answering both as denied must give one dialog, not one per permission.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void withNoNetworkTheSettingsButtonKeepsToOneCheckEveryThirtySeconds() throws Exception {
        run = new AppRun();
        // A null active network makes the app see no connection at all.
        shadowOf((ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        run.startWithToken("1DRV101");
        run.loop(0);
        AlertDialog noNetwork = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button is the settings button that the test name refers to.
        noNetwork.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.pass(Duration.ofSeconds(30));
        // After 30 seconds exactly one more check has shown its dialog, giving two in all.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }
}
