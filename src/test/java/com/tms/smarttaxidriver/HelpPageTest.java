/*
 * Opens the help screen from the helper menu and checks that its WebView loaded the asset named by
 * the manual_name string and that this asset holds HTML. It then presses back and expects the map
 * again.
 */
package com.tms.smarttaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HelpPageTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void theHelperMenuShowsTheHelpPageOfTheAssetsAndBackReturnsToTheMap() throws Exception {
        run = new AppRun();
        run.signInToMap("1DRV101");
        run.click(R.id.btn_helper_menu_hint);
        run.waitFor(ManualActivity.class, 10000);
        WebView page = run.current.findViewById(R.id.manual_webView);
        String name = run.app.getString(R.string.manual_name);
        assertEquals("file:///android_asset/" + name, shadowOf(page).getLastLoadedUrl());
        try (InputStream asset = run.app.getAssets().open(name)) {
            assertTrue(new String(asset.readAllBytes(), StandardCharsets.UTF_8).contains("<html"));
        }
        // Back on the help screen must return to a MapActivity, awaited for up to ten seconds.
        run.current.onBackPressed();
        run.waitFor(MapActivity.class, 10000);
    }
}
