/*
 * Opens the offline map with an order through openWithAnOrder, which OfflineMapNoWayTest reuses
 * together with the layer and marker lookups. The test reads the installed map data for the tile
 * under the driver and checks the driver's marker and the map centre. It then waits for an offline
 * route from TAXI to CLIENT, and, after the routing data is marked corrupted, for the road
 * service's two-point line. Each lookup scans the mapsforge layer list and returns null when
 * nothing matches, so callers poll them with run.until.
 */
package com.tms.smarttaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mapsforge.core.util.MercatorProjection.latitudeToTileY;
import static org.mapsforge.core.util.MercatorProjection.longitudeToTileX;

import android.view.ViewGroup;

import com.tms.smarttaxidriver.utils.OfflineData.OfflineRoutingHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {
    /**
     * TAXI is the GPS fix fed to the app, and CLIENT is where every route checked here must end.
     */
    static final LatLong TAXI = new LatLong(42.8740, 74.6040), CLIENT = new LatLong(42.8770, 74.6100);
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void opensOnTheInstalledMapWithTheDriverAndDrawsTheRouteToTheClientOfflineOrElseFromTheRoadService() throws Exception {
        run = new AppRun();
        MapView map = openWithAnOrder(run);

        // the installed map is drawn (the driver's tile holds Kievskaya and Erkindik), centred on the
        // driver with his marker
        MapDataStore data = layer(map, TileRendererLayer.class).getMapDataStore();
        // The tile is computed at the zoom the view actually shows.
        byte zoom = map.getModel().mapViewPosition.getZoomLevel();
        // Tile indices come from mapsforge's Mercator helpers with 256-pixel tiles, so the read
        // covers the driver's position.
        Tile tile = new Tile(longitudeToTileX(TAXI.longitude, zoom), latitudeToTileY(TAXI.latitude, zoom), zoom, 256);
        assertEquals(2, data.readMapData(tile).ways.size());
        run.until(() -> marker(map, TAXI) != null, 20000);
        // Exact equality, since the view is centred on the fix itself.
        assertEquals(TAXI, map.getModel().mapViewPosition.getCenter());

        // offline routing: along Kievskaya to Abdrakhmanova, then north to the client
        run.until(() -> layer(map, Polyline.class) != null, 20000);
        List<LatLong> route = layer(map, Polyline.class).getLatLongs();
        // The offline route has intermediate points, unlike the two-point line of the road service
        // checked at the end.
        assertTrue(route.size() > 2 && near(route.get(0), TAXI) && near(route.get(route.size() - 1), CLIENT));
        // 42.8740, 74.6100 is the turn: TAXI's latitude combined with CLIENT's longitude.
        assertTrue(route.stream().anyMatch(p -> near(p, new LatLong(42.8740, 74.6100))));
        // The end marker sits on the route's last point.
        assertTrue(marker(map, route.get(route.size() - 1)) != null);

        // offline routing can't be used any more: the road service's route is drawn
        OfflineRoutingHelper.getInstance().setCurrentVersionAsCorrupted();
        // polyline needs the exact point list, so only the straight TAXI-to-CLIENT line from the
        // road service matches.
        run.until(() -> polyline(map, Arrays.asList(TAXI, CLIENT)) != null, 20000);
    }

    /** Signs in to the offline map, both offline data installed, with an order to drive to. */
    static MapView openWithAnOrder(AppRun run) {
        // Settings are put on the stub driver before the start, so the sign-in gets them.
        DispatchServer.Driver driver = run.stands.dispatch.driver("driver1");
        driver.settings.put("offlinemap", "bishkek");
        driver.settings.put("offlinerouting", "bishkek");
        driver.settings.put("drawevery", "1");
        driver.settings.put("deliverysetup", "0");
        run.stands.dispatch.assignOrder("driver1", 1, 501);
        run.startWithToken("1DRV101");
        // The start stops on the manual screen, and the offline data is installed while that
        // screen is open.
        run.waitFor(DriverManualActivity.class, 30000);
        run.installOfflineData(true);
        run.installOfflineData(false);
        // The fix is fed before leaving the manual screen, so the offline map has the driver's
        // position when it opens.
        run.fix(TAXI.latitude, TAXI.longitude);
        // Confirming the manual screen leads on to MapActivityOffline, awaited below.
        run.click(R.id.confirm_but_ok);
        // The mapsforge MapView is the first child of the mapview container.
        return (MapView) ((ViewGroup) run.waitFor(MapActivityOffline.class, 10000).findViewById(R.id.mapview)).getChildAt(0);
    }

    /**
     * Returns the first layer of the given class, or null if there is none.
     */
    static <T extends Layer> T layer(MapView map, Class<T> type) {
        for (Layer layer : map.getLayerManager().getLayers())
            if (type.isInstance(layer))
                return type.cast(layer);
        return null;
    }

    /**
     * Matches a Marker by position within the 1e-4-degree tolerance of near, or returns null.
     */
    static Marker marker(MapView map, LatLong at) {
        for (Layer layer : map.getLayerManager().getLayers())
            if (layer instanceof Marker && near(((Marker) layer).getLatLong(), at))
                return (Marker) layer;
        return null;
    }

    /**
     * Needs the same points in the same order, compared with equals on the list.
     */
    private static Polyline polyline(MapView map, List<LatLong> points) {
        for (Layer layer : map.getLayerManager().getLayers())
            if (layer instanceof Polyline && ((Polyline) layer).getLatLongs().equals(points))
                return (Polyline) layer;
        return null;
    }

    /**
     * 1e-4 degrees is about 11 m of latitude.
     */
    private static boolean near(LatLong a, LatLong b) {
        return Math.abs(a.latitude - b.latitude) < 1e-4 && Math.abs(a.longitude - b.longitude) < 1e-4;
    }
}
