/*
 * Follows another driver's alert through the app. An alert from driver2 opens a request screen
 * naming board 102 and its distance, and refusing returns to the map. Accepting a fresh alert
 * opens the rescue map with the alert's marker and a route from the taxi's fix. After a pause and
 * resume of the rescue screen, resolving the alert must show the resolved screen once and finish
 * the rescue map.
 */
package com.tms.smarttaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import androidx.test.platform.app.InstrumentationRegistry;

import com.tms.smarttaxidriver.tasks.LoadRoutingTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OtherDriverAlertTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void anotherDriversAlertIsRefusedOrHelpedOnTheRescueMapUntilResolved() throws Exception {
        run = new AppRun();
        run.stands.dispatch.driver("driver1").settings.put("alivefree", "1");
        run.signInToMap("1DRV101");
        run.fix(42.8740, 74.6050);

        // board 102 raises an alert 0.53 km away; refusing returns to the map
        run.stands.dispatch.raiseAlert("driver2", 42.877, 74.61);
        AlertParticipateActivity request = run.waitFor(AlertParticipateActivity.class, 20000);
        // The 0.53 km is the distance from the fix at 42.8740, 74.6050 to the alert at 42.877,
        // 74.61, formatted into the request string with board 102.
        assertEquals(String.format(request.getString(R.string.alert_help_request), "102", 0.53), run.text(R.id.alert_tw_info));
        assertFalse(request.findViewById(R.id.alert_tw_inetmsg).isShown());
        run.click(R.id.alert_but_cancel);
        run.waitFor(MapActivity.class, 10000);

        // a new alert of board 102: help opens the rescue map with its position and the route there
        run.stands.dispatch.resolveAlert("driver2");
        int alertId = run.stands.dispatch.raiseAlert("driver2", 42.877, 74.61).id;
        run.waitFor(AlertParticipateActivity.class, 20000);
        run.click(R.id.alert_but_ok);
        MapResqueActivity rescue = run.waitFor(MapResqueActivity.class, 10000);
        assertEquals(alertId, run.taxi().ParticipateInResqueAlertId);
        MapView mapView = (MapView) ((ViewGroup) rescue.findViewById(R.id.mapview)).getChildAt(0);
        // The route is loaded by a task, so waiting until its overlay is on the map is what makes
        // the point checks below meaningful.
        run.until(() -> mapView.getOverlays().contains(LoadRoutingTask.getLastRoadOverlay()), 20000);
        assertEquals("БОРТ 102 ПРОСИТ О ПОМОЩИ", run.text(R.id.map_resque_info));
        assertEquals(new GeoPoint(42.877, 74.61), alertItem(mapView).getPoint());
        // The route is expected to be exactly two points: the taxi's fix, then the alert position.
        assertEquals(Arrays.asList(new GeoPoint(42.874, 74.605), new GeoPoint(42.877, 74.61)),
                LoadRoutingTask.getLastRoadOverlay().getPoints());

        // the screen is paused and resumed, then the operator ends the alert: the rescue is over, once
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(rescue);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(rescue);
        run.stands.dispatch.resolveAlert("driver2");
        run.waitFor(AlertResolvedActivity.class, 20000);
        assertEquals(rescue.getString(R.string.alert_processed), run.text(R.id.alert_tw_info));
        assertTrue(rescue.isFinishing());
        // After 11 seconds of looping, every start request the app made is drained, and none of
        // them may be a second resolved screen.
        run.loop(11000);
        for (Intent next; (next = run.takeAsked()) != null; )
            assertNotEquals(AlertResolvedActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Returns the first item of the first itemized icon overlay on the map, taken as the alert
     * marker, or null when the map has no such overlay.
     */
    @SuppressWarnings("unchecked")
    private static OverlayItem alertItem(MapView mapView) {
        for (Overlay overlay : mapView.getOverlays())
            if (overlay instanceof ItemizedIconOverlay)
                return ((ItemizedIconOverlay<OverlayItem>) overlay).getItem(0);
        return null;
    }
}
