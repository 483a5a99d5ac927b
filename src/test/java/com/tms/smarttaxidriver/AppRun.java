package com.tms.smarttaxidriver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.tms.smarttaxidriver.controllers.TaxiController;
import com.tms.smarttaxidriver.data.OrderInfo;
import com.tms.smarttaxidriver.data.VersionBaseInfo;
import com.tms.smarttaxidriver.network.ServerConnectionWrapper;
import com.tms.smarttaxidriver.update.UpdatesDownloader;
import com.tms.smarttaxidriver.utils.NewOrderSoundHelper;
import com.tms.smarttaxidriver.utils.OfflineData.OfflineMapHelper;
import com.tms.smarttaxidriver.utils.OfflineData.OfflineRoutingHelper;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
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
                closeFinished();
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

    /** The alarms the app has set go off, as the device's alarm service would fire them. */
    public void fireAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            alarms.fireAlarm(alarm);
        loop(0);
    }

    /** The latest dialog shown whose message starts with that text, or null. */
    public Dialog dialog(String start) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            TextView text = shown.get(i).findViewById(android.R.id.message);
            if (text != null && text.getText().toString().startsWith(start))
                return shown.get(i);
        }
        return null;
    }

    /** Presses a button of a dialog (DialogInterface.BUTTON_POSITIVE, ...). */
    public void press(Dialog dialog, int button) {
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        loop(0);
    }

    /**
     * Installs the stand-in's newest offline map or routing data (after login) as the update
     * monitors do once the driver allowed it: the app's downloader fetches, checks and unzips it.
     */
    public void installOfflineData(boolean map) {
        ServerConnectionWrapper server = ServerConnectionWrapper.getInstance();
        VersionBaseInfo latest = map ? server.getOfflineMapVersion() : server.getOfflineRoutingVersion();
        UpdatesDownloader downloader = new UpdatesDownloader();
        downloader.initialize(map ? OfflineMapHelper.getInstance() : OfflineRoutingHelper.getInstance());
        downloader.downloadUpdates(map ? server.getOfflineMapVersionInfo(latest.version)
                : server.getOfflineRoutingVersionInfo(latest.version), latest.version);
        downloader.applyUpdates(latest.version);
        if (map)
            OfflineMapHelper.getInstance().updateInstalled(latest.version);
        else
            OfflineRoutingHelper.getInstance().updateInstalled(latest.version);
    }

    /** A fix from the device's GPS receiver, to what listens to the location manager (osmdroid's own-location overlay). */
    public void gps(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        loop(0);
    }

    /** Draws the screen in front, as the display would; views such as the map fetch what they show then. */
    public void draw() {
        View screen = current.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    public void longClick(int id) {
        current.findViewById(id).performLongClick();
        loop(0);
    }

    /** The rows a list shows now, as its adapter makes them. */
    public List<View> rows(int listId) {
        ListView list = current.findViewById(listId);
        List<View> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    /** Taps a row of a list. */
    public void clickRow(int listId, int position) {
        ListView list = current.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        loop(0);
    }

    /**
     * Driver3 (company 2, whose tariff is the same at any hour) signs in, gets order 701 from the
     * operator, arrives at 42.868, 74.59 and takes the client on board: the meter is in front.
     */
    public MeterActivity driver3OnBoard() {
        stands.dispatch.driver("driver3").settings.put("alivefree", "1");
        stands.dispatch.driver("driver3").settings.put("deliverysetup", "0");
        signInToMap("1DRV201");
        assignOrder("driver3", 2, 701);
        fix(42.868, 74.59);
        click(R.id.map_but_on_place);
        click(R.id.map_but_on_board);
        return waitFor(MeterActivity.class, 10000);
    }

    /**
     * The operator gives the driver a free order; the next alive reply brings it to the app (a
     * test lowers the driver's alive period before login to keep this short).
     */
    public void assignOrder(String login, int companyId, int orderId) {
        closeFinished();
        if (!stands.dispatch.assignOrder(login, companyId, orderId))
            throw new AssertionError("order " + orderId + " can't be given to " + login);
        until(() -> holds(taxi().CurrentOrder, orderId) || holds(taxi().getNextOrder(), orderId), 30000);
        loop(0);
    }

    private static boolean holds(OrderInfo order, int orderId) {
        return order != null && order.OrderId == orderId;
    }

    /**
     * Ends the activities that called finish(), as Android does once the next screen is up
     * (paused, stopped, destroyed), so that their listeners are gone.
     */
    private void closeFinished() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        for (Stage stage : EnumSet.of(Stage.RESUMED, Stage.PAUSED, Stage.STOPPED))
            for (Activity activity : new ArrayList<>(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)))
                if (activity.isFinishing()) {
                    if (stage == Stage.RESUMED)
                        instrumentation.callActivityOnPause(activity);
                    if (stage != Stage.STOPPED)
                        instrumentation.callActivityOnStop(activity);
                    instrumentation.callActivityOnDestroy(activity);
                }
        loop(0);
    }

    /** Presses the positive button of the dialog shown last. */
    public void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loop(0);
    }

    /** Picks the item at that position of the pop-up list shown last, as a tap would. */
    public void pickFromPopup(int position) {
        View content = shadowOf(app).getLatestPopupWindow().getContentView();
        ListView list = content instanceof ListView ? (ListView) content : content.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        loop(0);
    }

    /**
     * The content providers the manifest declares start, as Android starts them with the app's
     * process (Robolectric starts none): Firebase's sets FirebaseApp up from the app's values.
     */
    @SuppressWarnings("unchecked")
    public void startProviders() throws Exception {
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
    }

    /** Firebase delivers a push: the broadcast Play services sends the app, the push's data as extras. */
    public void push(Map<String, String> data) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).addCategory(app.getPackageName());
        data.forEach(intent::putExtra);
        app.sendBroadcast(intent);
        loop(0);
    }

    /** The new-order sounds' pool: what it has played. */
    public ShadowSoundPool sounds() {
        return shadowOf((SoundPool) ReflectionHelpers.getStaticField(NewOrderSoundHelper.class, "soundPool"));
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
