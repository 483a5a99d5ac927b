/*
 * Starts the app in Russian, runs the language task with en on the current activity and waits for
 * its success toast. It then relaunches and checks that both the JVM default locale and the new
 * activity's configuration are English.
 */
package com.tms.smarttaxidriver;

import static org.junit.Assert.assertEquals;

import com.tms.smarttaxidriver.tasks.SetLanguagePreferenceTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageTaskTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void theLanguageTaskKeepsTheLanguageForTheNextStartAndSaysSo() throws Exception {
        run = new AppRun();
        run.startWithToken("1DRV101");
        assertEquals("ru", Locale.getDefault().getLanguage());
        new SetLanguagePreferenceTask(run.current, "en").execute();
        run.until(() -> run.app.getString(R.string.language_changed_success).equals(run.toast()), 10000);

        // The relaunch shows the choice was kept for the next start, not only applied to the
        // running screen.
        run.launch();
        assertEquals("en", Locale.getDefault().getLanguage());
        assertEquals("en", run.current.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
