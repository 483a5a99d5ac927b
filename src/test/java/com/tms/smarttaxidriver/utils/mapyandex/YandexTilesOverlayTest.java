package com.tms.smarttaxidriver.utils.mapyandex;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YandexTilesOverlayTest {

    /** Stands where the downloader would: records the URL of each tile the overlay asks for. */
    private static class UrlRecorder extends MapTileProviderBase {
        final List<String> urls = new ArrayList<>();

        UrlRecorder() {
            super(new MyTileSource("YandexMap", 0, 23, 256, ".png", "http://127.0.0.1:1/tiles/%d/%d/%d.png"));
        }

        @Override public Drawable getMapTile(MapTile tile) { urls.add(((MyTileSource) getTileSource()).getTileURLString(tile)); return null; }
        @Override public int getMinimumZoomLevel() { return 0; }
        @Override public int getMaximumZoomLevel() { return 23; }
        @Override public IFilesystemCache getTileWriter() { return null; }
        @Override public long getQueueSize() { return 0; }
    }

    @Test
    public void knownPointGivesItsEllipsoidalMercatorTile() {
        // Red Square, lon 37.62, lat 55.754, at zoom 15: x = (lon + 180) / 360 * 2^15 = 19808.26;
        // with WGS-84 e, y / R = ln(tan(pi/4 + lat/2)) - e * atanh(e * sin(lat)), and
        // (1 - y / (pi * R)) / 2 * 2^15 = 10272.56 (a sphere would give 10243).
        UrlRecorder provider = new UrlRecorder();
        MapView mapView = new MapView(RuntimeEnvironment.getApplication(), provider);
        mapView.measure(View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        mapView.layout(0, 0, 10, 10);
        mapView.getController().setZoom(15);
        mapView.getController().setCenter(new GeoPoint(55.754, 37.62));
        provider.urls.clear(); // the zoom change itself asks for tiles too

        new YandexTilesOverlay(provider, RuntimeEnvironment.getApplication()).draw(new Canvas(), mapView, false);

        assertEquals(Collections.singletonList("http://127.0.0.1:1/tiles/19808/10272/15.png"), provider.urls);
    }
}
