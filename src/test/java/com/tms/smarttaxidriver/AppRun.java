package com.tms.smarttaxidriver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tms.smarttaxidriver.controllers.TaxiController;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.StandIns;

/**
 * The device and its host for a test: the server stand-ins in-process, the permissions granted,
 * network and GPS on, and a main loop that starts each activity the app asks for, as Android
 * would. Each test class runs in its own JVM (see the pom), as the app keeps its state in statics.
 */
public final class AppRun {
    public final StandIns stands;
    public final Application app = RuntimeEnvironment.getApplication();
    public final SharedPreferences prefs;
    /** The activity in front. */
    public Activity current;

    public AppRun() throws Exception {
        stands = StandIns.start();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the first-run location notice was accepted
        app.getSharedPreferences("my_settings", Context.MODE_PRIVATE).edit().putBoolean("dialog", true).commit();
        prefs = app.getSharedPreferences("smarttaxisettings.pref", Context.MODE_PRIVATE);
        prefs.edit().putString("sfurl", "127.0.0.1:" + stands.http.port()).commit();
    }

    /** Starts the app from its launcher with a saved token, as after an earlier sign-in. */
    public Activity startWithToken(String token) {
        prefs.edit().putString("token", token).commit();
        return launch();
    }

    /**
     * Signs in with the driver's token and reads the driver manual, as on a first start, up to
     * the online map.
     */
    public MapActivity signInToMap(String token) {
        startWithToken(token);
        waitFor(DriverManualActivity.class, 30000);
        click(R.id.confirm_but_ok);
        return waitFor(MapActivity.class, 10000);
    }

    /** Starts the launcher activity the manifest names, through the application object. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        current = start(intent);
        return current;
    }

    public TaxiController taxi() {
        return SmartTaxiContext.getTaxi();
    }

    private Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main loop (with the background threads' results) until the app has started an
     * activity of that class, which comes to the front.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> cls, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                current = start(next);
                if (cls.isInstance(current))
                    return (T) current;
                continue;
            }
            loop(50);
        }
        throw new AssertionError("no " + cls.getSimpleName() + " started; in front: " + current);
    }

    /** Runs the main loop until the condition holds. */
    public void until(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            loop(50);
        }
    }

    /** Runs what is due on the main loop, then lets the background threads work for a while. */
    public void loop(long realMs) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(realMs);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's clock run on: handlers due in that time run. */
    public void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** A fix from the device's location services, handed to both distance meters. */
    public void fix(double lat, double lng) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        taxi().getDistanceMeter().onLocationChanged(location);
        taxi().getDistanceMeterV2().onLocationChanged(location);
    }

    public void click(int id) {
        View view = current.findViewById(id);
        view.performClick();
        loop(0);
    }

    public String text(int id) {
        return ((TextView) current.findViewById(id)).getText().toString();
    }

    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Takes the next activity the app asked for without starting it, as when another app of the
     * device (the camera's scanner) answers; its result goes back through receiveResult.
     */
    public Intent takeAsked() {
        return shadowOf(app).getNextStartedActivity();
    }

    public void stop() throws Exception {
        if (taxi() != null)
            taxi().dispose();
        stands.stop();
    }
}
