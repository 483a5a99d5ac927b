package com.tms.smarttaxidriver;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.tms.smarttaxidriver.utils.OfflineData.OfflineMapHelper;
import com.tms.smarttaxidriver.utils.OfflineData.OfflineRoutingHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.reader.MapFile;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OfflineDataUpdateTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void newerVersionsAreAskedForThenDownloadedCheckedInstalledAndTheMapSwitchesToThem() throws Exception {
        run = new AppRun();
        run.stands.dispatch.driver("driver1").settings.put("offlinemap", "bishkek");
        run.stands.dispatch.driver("driver1").settings.put("offlinerouting", "bishkek");
        run.signInToMap("1DRV101");

        // the monitors' check finds version 1.0 of both on the server and asks
        run.fireAlarms();
        String askMap = question(R.string.offlinemap_updateavailable), askRouting = question(R.string.offlinerouting_updateavailable);
        run.until(() -> run.dialog(askMap) != null && run.dialog(askRouting) != null, 30000);

        // the map's part comes wrong once: the file fails its MD5 check and is fetched again
        run.stands.dispatch.corruptNextFilePart = true;
        run.press(run.dialog(askMap), BUTTON_POSITIVE);
        assertEquals(run.app.getString(R.string.offlinemap_downloadstarted), run.toast());
        String mapDone = run.app.getString(R.string.offlinemap_updatedownloaded);
        run.until(() -> run.dialog(mapDone) != null, 30000);
        assertFalse(run.stands.dispatch.corruptNextFilePart);
        // one part, from offset 0, of version 1.0
        assertArrayEquals(new String[]{"1.0", "0"}, java.util.Arrays.copyOf(run.stands.dispatch.lastCommand("driver1", "offmapfilepart"), 2));
        run.press(run.dialog(askRouting), BUTTON_POSITIVE);
        run.until(() -> run.dialog(run.app.getString(R.string.offlinerouting_updatedownloaded)) != null, 30000);

        OfflineMapHelper map = OfflineMapHelper.getInstance();
        OfflineRoutingHelper routing = OfflineRoutingHelper.getInstance();
        assertTrue(map.isInstalled("1.0") && routing.isInstalled("1.0"));
        new MapFile(new File(map.getDataFullPath())).close();
        assertTrue(new File(routing.getDataFullPath(), "properties").isFile());
        assertFalse(new File(map.getDataFolder(), "1.0").exists());
        NotificationManager notifications = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(run.app.getString(R.string.offlinemap_downloadOfflineMapNotificationFinished),
                shadowOf(shadowOf(notifications).getNotification(1000000)).getContentText());
        assertEquals(run.app.getString(R.string.offlinerouting_downloadOfflineMapNotificationFinished),
                shadowOf(shadowOf(notifications).getNotification(1000001)).getContentText());

        // OK: the online map gives way to the offline one
        run.press(run.dialog(mapDone), BUTTON_POSITIVE);
        run.waitFor(MapActivityOffline.class, 20000);
    }

    /** The text of the question before the size the server reported. */
    private String question(int id) {
        return run.app.getString(id, "\u0000").split("\u0000")[0];
    }
}
