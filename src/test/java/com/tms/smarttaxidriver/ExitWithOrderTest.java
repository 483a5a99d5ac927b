/*
 * Assigns order 501 to driver1 before sign-in so the map opens with an active order. It then
 * checks that exit is blocked both ways: the exit button is disabled, and back shows the
 * active-order toast. After half a second of looping, no logout has reached the stub and the
 * process is still alive.
 */
package com.tms.smarttaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Process;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ExitWithOrderTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void exitIsRefusedWhileAnOrderIsActive() throws Exception {
        run = new AppRun();
        run.stands.dispatch.driver("driver1").settings.put("deliverysetup", "0");
        run.stands.dispatch.assignOrder("driver1", 1, 501);
        MapActivity map = run.signInToMap("1DRV101");
        assertFalse(map.findViewById(R.id.btn_main_menu_exit).isEnabled());
        map.onBackPressed();
        assertEquals(run.app.getString(R.string.msg_have_active_order), run.toast());
        // The loop gives any delayed logout or kill time to happen before the checks that they did
        // not.
        run.loop(500);
        assertNull(run.stands.dispatch.lastCommand("driver1", "logout"));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }
}
