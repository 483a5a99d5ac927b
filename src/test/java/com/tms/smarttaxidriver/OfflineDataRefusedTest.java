package com.tms.smarttaxidriver;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tms.smarttaxidriver.data.OfflineData.OfflineDataUpdateVersionStatus;
import com.tms.smarttaxidriver.utils.OfflineData.OfflineMapHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OfflineDataRefusedTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void noForbidsThatVersionSoTheNextCheckNeitherAsksNorDownloads() throws Exception {
        run = new AppRun();
        run.stands.dispatch.driver("driver1").settings.put("offlinemap", "bishkek");
        run.signInToMap("1DRV101");
        run.fireAlarms();
        String ask = run.app.getString(R.string.offlinemap_updateavailable, "\u0000").split("\u0000")[0];
        run.until(() -> run.dialog(ask) != null, 30000);
        run.press(run.dialog(ask), BUTTON_NEGATIVE);
        assertEquals(OfflineDataUpdateVersionStatus.Forbidden,
                OfflineMapHelper.getInstance().getOfflineDataDeviceInfo().getVersionStatus("1.0"));

        // the next hourly check sees the same version
        int dialogs = ShadowDialog.getShownDialogs().size();
        run.stands.dispatch.driver("driver1").lastCommands.remove("offmaplstver");
        run.fireAlarms();
        run.until(() -> run.stands.dispatch.lastCommand("driver1", "offmaplstver") != null, 20000);
        run.loop(1000);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertNull(run.stands.dispatch.lastCommand("driver1", "offmapverinfo"));
        assertEquals(OfflineDataUpdateVersionStatus.Forbidden,
                OfflineMapHelper.getInstance().getOfflineDataDeviceInfo().getVersionStatus("1.0"));
    }
}
