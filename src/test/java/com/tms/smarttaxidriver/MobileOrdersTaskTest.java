/*
 * Signs in and checks that the stub driver starts with mobile orders allowed. It then runs the
 * mobile-orders task with false on the current activity, waits for its success toast, and checks
 * that the stub driver now has them refused.
 */
package com.tms.smarttaxidriver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tms.smarttaxidriver.tasks.SetMobilesOrdersPreferenceTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DispatchServer.Driver;

@RunWith(RobolectricTestRunner.class)
public class MobileOrdersTaskTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void theMobileOrdersTaskSetsTheDriversChoiceOnTheServerAndSaysSo() throws Exception {
        run = new AppRun();
        run.signInToMap("1DRV101");
        Driver driver = run.stands.dispatch.driver("driver1");
        assertTrue(driver.allowMobileOrders);
        // The task is run directly, not through a menu, with run.current as its context.
        new SetMobilesOrdersPreferenceTask(run.current, false).execute();
        run.until(() -> run.app.getString(R.string.take_mobile_orders_changed_success).equals(run.toast()), 10000);
        assertFalse(driver.allowMobileOrders);
    }
}
