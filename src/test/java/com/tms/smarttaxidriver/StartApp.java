/*
 * The start command (not a test; run only when asked, see the README): the app started the way its
 * host starts it. With the server stand-ins running in-process, Robolectric launches the launcher
 * activity that the manifest names, through SmartTaxiApplication, and runs the main loop until the
 * start-up reaches its next screen, then prints that screen and the texts it shows. No token is
 * saved, so that is the token screen; given a token (-Dtoken=...), it types it there and presses
 * its button as a driver would, and follows the sign-in through the driver manual to the map.
 */
package com.tms.smarttaxidriver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppRun run = new AppRun();
        try {
            run.launch();
            Activity screen = next(run);
            String token = System.getProperty("token", "");
            if (token.isEmpty() || !(screen instanceof AuthActivity))
                return;
            ((EditText) run.current.findViewById(R.id.txtToken)).setText(token);
            run.click(R.id.btnAuth);
            if (next(run) instanceof DriverManualActivity) {
                run.click(R.id.confirm_but_ok);
                next(run);
            }
        } finally {
            run.stop();
        }
    }

    /** Runs the main loop until a screen other than the splash comes to the front; prints it. */
    private static Activity next(AppRun run) {
        Activity screen;
        try {
            do
                screen = run.waitFor(Activity.class, 60000);
            while (screen instanceof SplashActivity);
        } finally {
            show(run.current);
        }
        return screen;
    }

    private static void show(Activity screen) {
        System.out.println("== Screen: " + screen.getClass().getSimpleName());
        texts(screen.getWindow().getDecorView());
    }

    private static void texts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String text = "";
        if (view instanceof TextView)
            text = ((TextView) view).getText().toString();
        else if (view instanceof WebView && shadowOf((WebView) view).getLastLoadData() != null)
            text = Html.fromHtml(shadowOf((WebView) view).getLastLoadData().data, Html.FROM_HTML_MODE_LEGACY).toString();
        if (!text.trim().isEmpty())
            System.out.println("   " + text.trim().replaceAll("\\s+", " "));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i));
    }
}
