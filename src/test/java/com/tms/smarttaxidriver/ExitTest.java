/*
 * Signs in to the map, taps exit and confirms the dialog, then waits for Robolectric to record the
 * process as killed and checks that the stub dispatch server got a logout command from driver1.
 */
package com.tms.smarttaxidriver;

import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.os.Process;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void exitWithNoOrderLogsOutAndEndsTheProcess() throws Exception {
        run = new AppRun();
        run.signInToMap("1DRV101");
        run.click(R.id.btn_main_menu_exit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polled for up to ten seconds because the kill does not happen within the click.
        run.until(() -> ShadowProcess.wasKilled(Process.myPid()), 10000);
        assertNotNull(run.stands.dispatch.lastCommand("driver1", "logout"));
    }
}
