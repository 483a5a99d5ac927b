/*
 * Switches to night mode from the helper menu and checks the recreated map's configuration and its
 * icon text. It then disposes the app state and resets both the static night flag and the
 * AppCompat default to day, as a new process would start. After a relaunch it checks that the map
 * still comes up at night and that the orders list uses the night background colour.
 */
package com.tms.smarttaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;

import com.tms.smarttaxidriver.utils.SmartTaxiContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NightModeTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void theHelperMenuSwitchesToNightWhichIsKeptForTheNextStart() throws Exception {
        run = new AppRun();
        run.signInToMap("1DRV101");
        // The switch recreates the map, so the test waits for the new MapActivity before reading
        // it.
        run.click(R.id.btn_helper_menu_view);
        run.waitFor(MapActivity.class, 10000);
        assertTrue(isNight());
        assertEquals(run.app.getString(R.string.fa_moon_o), run.text(R.id.btn_helper_menu_view));

        // the next start of the app's process begins in day mode, as the code has it
        run.taxi().dispose();
        SmartTaxiContext.isNightMode = false;
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        run.launch();
        run.waitFor(MapActivity.class, 30000);
        assertTrue(isNight());
        run.click(R.id.btn_main_menu_back);
        run.waitFor(OrdersListActivity.class, 10000);
        ListView orders = run.current.findViewById(R.id.ordersList);
        assertEquals(run.app.getColor(R.color.night_bg), ((ColorDrawable) orders.getBackground()).getColor());
    }

    private boolean isNight() {
        // Masks uiMode so only its night bits are compared, ignoring the other mode bits.
        return (run.current.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
