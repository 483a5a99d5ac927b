/*
 * Signs in with order 501 assigned and checks the map screen's order panel. It then feeds a fix
 * and checks that the map follows it and requests the matching tile from the stub HTTP server. It
 * also checks the drawn route and its end marker, recentring after a drag, and the failure toast
 * once the road service is gone. drag and near are the local helpers for touch input and
 * coordinate tolerance.
 */
package com.tms.smarttaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tms.smarttaxidriver.tasks.LoadRoutingTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MapToClientTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void mapShowsTheTilesTheOrderAndTheRouteToTheClient() throws Exception {
        run = new AppRun();
        run.stands.dispatch.driver("driver1").settings.put("drawevery", "1");
        run.stands.dispatch.driver("driver1").settings.put("deliverysetup", "0");
        run.stands.dispatch.assignOrder("driver1", 1, 501);
        MapActivity map = run.signInToMap("1DRV101");
        // The osmdroid MapView is the first child of the mapview container.
        MapView mapView = (MapView) ((ViewGroup) map.findViewById(R.id.mapview)).getChildAt(0);

        // going to the client: the order's address and phone
        assertEquals(View.VISIBLE, map.findViewById(R.id.map_adress_and_phone_panel).getVisibility());
        assertEquals("ул. Киевская 95 подъезд 2", run.text(R.id.map_tw_address));
        assertEquals("+996555100501", run.text(R.id.map_tw_phone));

        // the map follows the driver and asks the login reply's tile templates for what it shows
        run.fix(42.8740, 74.6050);
        // The map follows the fix, and near allows 1e-4 degrees, about 11 m of latitude.
        run.until(() -> near(mapView.getMapCenter(), 42.8740, 74.6050), 10000);
        // Drawing the view is what makes the map request its tiles.
        run.draw();
        // At zoom 18, (74.605 + 180) / 360 × 2^18 ≈ 185398 is the fix's tile column, and 96640 is
        // its Web Mercator row.
        run.until(() -> run.stands.http.tilesAsked.contains("/tiles/185398/96640/18.png"), 20000);

        // the route timer draws the road service's route and its end marker
        run.until(() -> mapView.getOverlays().contains(LoadRoutingTask.getLastRoadOverlay()), 20000);
        Polyline route = LoadRoutingTask.getLastRoadOverlay();
        // The stub road service's route runs straight from the driver's fix to the client.
        assertEquals(Arrays.asList(new GeoPoint(42.874, 74.605), new GeoPoint(42.877, 74.61)), route.getPoints());
        // The last Marker overlay in the list is taken as the route's end marker.
        Marker end = null;
        for (Overlay overlay : mapView.getOverlays())
            if (overlay instanceof Marker)
                end = (Marker) overlay;
        assertEquals(new GeoPoint(42.877, 74.61), end.getPosition());

        // the driver pans the map away; "my location" centres it on the GPS fix again
        drag(mapView, 100, 100);
        // The 100-pixel drag moves the centre beyond the 1e-4 tolerance.
        assertFalse(near(mapView.getMapCenter(), 42.8740, 74.6050));
        // The fix is given again before the button, which must centre on the latest GPS position.
        run.gps(42.8740, 74.6050);
        run.click(R.id.map_bnt_my_location);
        // Checked at once, without polling, so the recentring must happen within the click.
        assertTrue(near(mapView.getMapCenter(), 42.8740, 74.6050));

        // the road service is down: the next refresh says the route failed
        ShadowToast.reset();
        // Stopping the HTTP stub takes the road service down, so the route timer's next request
        // fails.
        run.stands.http.stop();
        run.until(() -> map.getString(R.string.msg_routingFail).equals(run.toast()), 20000);
    }

    /**
     * Sends a down event, five moves 20 ms apart, and an up event, all from (100, 100). With dx
     * 100 the moves reach x 120, 140 … 200. It then loops the main thread so the map applies the
     * scroll.
     */
    private void drag(View view, int dx, int dy) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int step = 1; step <= 5; step++)
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE, 100 + dx * step / 5f, 100 + dy * step / 5f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
        run.loop(0);
    }

    /**
     * True when both coordinates are within 1e-4 degrees of the target.
     */
    private static boolean near(IGeoPoint point, double lat, double lng) {
        return Math.abs(point.getLatitude() - lat) < 1e-4 && Math.abs(point.getLongitude() - lng) < 1e-4;
    }
}
