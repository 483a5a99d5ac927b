/*
 * Drives the token screen of a fresh start through AppRun under Robolectric. Setup declares a
 * camera, launches the app, waits for AuthActivity and takes the intent it asked for, which must
 * be the barcode scanner's scan action. Each test then answers that same scan intent through the
 * activity's shadow: one with a cancel followed by a typed token, the other with a scanned code.
 */
package com.tms.smarttaxidriver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.google.zxing.client.android.Intents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** No token saved: the token screen opens the camera's scanner. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    private AppRun run;
    private AuthActivity auth;
    private Intent scan;

    @Before
    public void openTheTokenScreen() throws Exception {
        run = new AppRun();
        // Set before launch, so the token screen already sees a camera when it starts.
        shadowOf(run.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        run.launch();
        auth = run.waitFor(AuthActivity.class, 20000);
        // Kept so that each test can answer this exact intent with receiveResult.
        scan = run.takeAsked();
        assertEquals(Intents.Scan.ACTION, scan.getAction());
    }

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void anEmptyScanIsToldAndATypedTokenSignsIn() {
        shadowOf(auth).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals(run.app.getString(R.string.no_data_scanned), run.toast());
        ((EditText) auth.findViewById(R.id.txtToken)).setText("1DRV101");
        run.click(R.id.btnAuth);
        run.waitFor(DriverManualActivity.class, 20000);
        // The typed token 1DRV101 signs in as driver1, whose login then sits in prefs.
        assertEquals("driver1", run.prefs.getString("login", ""));
    }

    /** Signs in no further: the sign-in is the other test's. */
    @Test
    public void aScannedCodeGivesTheTokenAndStartsTheSignIn() {
        // In the scanned text "1;1DRV101;a1b2" the token is the second semicolon-separated field,
        // and it is what lands in the field and in prefs.
        shadowOf(auth).receiveResult(scan, Activity.RESULT_OK,
                new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, "1;1DRV101;a1b2"));
        assertEquals("1DRV101", run.text(R.id.txtToken));
        assertEquals("1DRV101", run.prefs.getString("token", ""));
        // The next asked intent targets SplashActivity, where the sign-in starts.
        assertEquals(SplashActivity.class.getName(), run.takeAsked().getComponent().getClassName());
    }
}
