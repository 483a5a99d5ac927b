package com.tms.smarttaxidriver;

import static com.tms.smarttaxidriver.OfflineMapTest.CLIENT;
import static com.tms.smarttaxidriver.OfflineMapTest.TAXI;
import static com.tms.smarttaxidriver.OfflineMapTest.layer;
import static com.tms.smarttaxidriver.OfflineMapTest.marker;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;

import stubs.DispatchServer;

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
        DispatchServer.Driver driver = run.stands.dispatch.driver("driver1");
        driver.settings.put("offlinemap", "bishkek");
        driver.settings.put("offlinerouting", "bishkek");
        driver.settings.put("drawevery", "1");
        driver.settings.put("deliverysetup", "0");
        driver.settings.put("drawway", "0");
        run.stands.dispatch.assignOrder("driver1", 1, 501);
        run.startWithToken("1DRV101");
        run.waitFor(DriverManualActivity.class, 30000);
        run.installOfflineData(true);
        run.installOfflineData(false);
        run.fix(TAXI.latitude, TAXI.longitude);
        run.click(R.id.confirm_but_ok);
        MapView map = (MapView) ((ViewGroup) run.waitFor(MapActivityOffline.class, 10000).findViewById(R.id.mapview)).getChildAt(0);
        run.until(() -> marker(map, CLIENT) != null, 20000);
        assertNull(layer(map, Polyline.class));
    }
}
