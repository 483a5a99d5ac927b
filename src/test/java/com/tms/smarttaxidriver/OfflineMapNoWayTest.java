/*
 * Sets the company's drawway to 0 and opens the offline map with an order through
 * OfflineMapTest.openWithAnOrder. It waits for the client's marker, then checks that no Polyline
 * layer was added.
 */
package com.tms.smarttaxidriver;

import static com.tms.smarttaxidriver.OfflineMapTest.CLIENT;
import static com.tms.smarttaxidriver.OfflineMapTest.layer;
import static com.tms.smarttaxidriver.OfflineMapTest.marker;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapNoWayTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    /** The company draws no way to the client: the offline route shows only the client's marker. */
    @Test
    public void withoutTheWayToTheClientOnlyItsMarkerIsShown() throws Exception {
        run = new AppRun();
        // Set before openWithAnOrder, which only adds its own settings on top of this one.
        run.stands.dispatch.driver("driver1").settings.put("drawway", "0");
        MapView map = OfflineMapTest.openWithAnOrder(run);
        // The marker is awaited first, so the missing line is checked only once the client has
        // been drawn.
        run.until(() -> marker(map, CLIENT) != null, 20000);
        assertNull(layer(map, Polyline.class));
    }
}
