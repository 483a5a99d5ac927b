/*
 * Builds an osmdroid MapView, adds it to the activity's LinearLayout with id mapview, and sets
 * zoom, touch and software rendering on it. createMapView picks one of two paths from the
 * UseYandexMaps flag: a custom tile source built from the taxi's MapsUrl, or the stock MAPNIK
 * source. If the custom path returns null, createMapView falls back to the MAPNIK path. All paths
 * share setHardwareAccelerationOff and the same 11 to 18 zoom range. Each path calls addView, so
 * every call places another map view into the same container.
 */
package com.tms.smarttaxidriver.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.tms.smarttaxidriver.R;
import com.tms.smarttaxidriver.SmartTaxiApplication;
import com.tms.smarttaxidriver.utils.mapyandex.MyTileSource;
import com.tms.smarttaxidriver.utils.mapyandex.YandexTilesOverlay;

import java.io.File;

import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MBTilesFileArchive;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

public class MapViewFactory {

    /**
     * File name of the MBTiles archive that createMapViewWithCache opens under external storage.
     */
    private static final String mapName = "map.mbtiles";

    public static MapView createMapView(Activity activity) {
        MapView mapView = null;

        if (SmartTaxiContext.getTaxi().UseYandexMaps) {
            mapView = createMapViewForYandex(activity);
        } else {
            mapView = createMapViewWithoutCache(activity);
        }

        // Reached when createMapViewForYandex returned null, either because MapsUrl was empty or
        // because an exception was thrown. The MAPNIK path has no try block, so it is the last
        // resort and its failures reach the caller.
        if(mapView == null)
            mapView = createMapViewWithoutCache(activity);

        return mapView;
    }


    /**
     * Returns null for a null or empty MapsUrl and for any exception; createMapView reads that
     * null as the signal to use MAPNIK instead.
     */
    private static MapView createMapViewForYandex(Activity activity) {
        try {
            String serverUrl = SmartTaxiContext.getTaxi().MapsUrl;
            if (serverUrl == null || serverUrl.isEmpty()) return null;
            // MapsUrl may hold several server URLs joined by '$'. The backslash escapes the regex
            // metacharacter, so "a$b" yields {"a", "b"}.
            String[] serverUrls = serverUrl.split("\\$");

            final MapView mapView = new MapView(SmartTaxiApplication.getContext());
            LinearLayout l = (LinearLayout) activity.findViewById(R.id.mapview);
            MyTileSource tileSource = new MyTileSource("YandexMap", 0, 23, 256, ".png", serverUrls);
            MapTileProviderBasic newTileProvider = new MapTileProviderBasic(activity.getApplicationContext());
            newTileProvider.setTileSource(tileSource);
            // Sends finished tile requests to the view's own handler, so the view is told to
            // redraw as tiles arrive.
            newTileProvider.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());
            YandexTilesOverlay yandexTilesOverlay = new YandexTilesOverlay(newTileProvider, activity.getBaseContext());
            // A transparent loading background lets unloaded tiles show whatever lies beneath,
            // instead of the default loading pattern.
            yandexTilesOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
            mapView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            l.addView(mapView);
            // Replaces the view's default tiles overlay with the custom one, so the view does not
            // also draw its built-in source.
            mapView.getOverlayManager().setTilesOverlay(yandexTilesOverlay);
            // Allows the tile provider to download missing tiles over the network.
            mapView.setUseDataConnection(true);
            mapView.setMinZoomLevel(GlobalSettings.GpsMinZoom);
            mapView.setMaxZoomLevel(GlobalSettings.GpsMaxZoom);
            mapView.getOverlays().add(yandexTilesOverlay);
            mapView.setMultiTouchControls(true);
            setHardwareAccelerationOff(mapView);
            return mapView;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("test", String.valueOf(e.getMessage()));
        }
        return null;
    }

    /**
     * Has no try block: an exception here, such as a null layout on addView, propagates out of
     * createMapView.
     */
    private static MapView createMapViewWithoutCache(Activity activity) {
        final MapView mapView = new MapView(SmartTaxiApplication.getContext());
        LinearLayout l = (LinearLayout) activity.findViewById(R.id.mapview);
        mapView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        l.addView(mapView);
        mapView.setUseDataConnection(true);
        mapView.setMinZoomLevel(GlobalSettings.GpsMinZoom);
        mapView.setMaxZoomLevel(GlobalSettings.GpsMaxZoom);
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setMultiTouchControls(true);
        // Scales tiles to the screen density so they keep a readable size on high-dpi screens.
        mapView.setTilesScaledToDpi(true);
        setHardwareAccelerationOff(mapView);
        return mapView;
    }

    @TargetApi(11)
    private static void setHardwareAccelerationOff(MapView mapView) {
        if (Build.VERSION.SDK_INT >= 11) mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Builds a view that looks for tiles first in a local MBTiles archive and then on the network,
     * chained through MapTileProviderArray.
     */
    @SuppressWarnings("unused")
    private static MapView createMapViewWithCache(Activity activity) {
        try {
            String serverUrl = SmartTaxiContext.getTaxi().MapsUrl;
            // A null or empty MapsUrl falls back to three OpenStreetMap tile hosts. Otherwise the
            // whole MapsUrl is used as one URL, with no '$' split as in createMapViewForYandex.
            String[] serverUrls = (serverUrl == null || serverUrl.isEmpty() || serverUrl.length() == 0)
                      ? new String[] {
                            "http://a.tile.openstreetmap.org/",
                            "http://b.tile.openstreetmap.org/",
                            "http://c.tile.openstreetmap.org/"
                        } :
                        new String[]{serverUrl};

            // XYTileSource arguments: name, zoom 11 to 20, 256-pixel tiles, .png extension.
            XYTileSource mbtilesSource = new XYTileSource("bishkek", 11, 20, 256, ".png", serverUrls);
            SimpleRegisterReceiver simpleReceiver = new SimpleRegisterReceiver(activity);

            File file = new File(Environment.getExternalStorageDirectory() + File.separator + "Android/data/com.tms.smarttaxi/files", mapName);
            // Creates an empty file if none exists, so getDatabaseFileArchive always has a file to
            // open.
            if (!file.exists()) file.createNewFile();
            IArchiveFile[] files = { MBTilesFileArchive.getDatabaseFileArchive(file) };
            MapTileFileArchiveProvider fileArchiveProvider = new MapTileFileArchiveProvider(simpleReceiver, mbtilesSource, files);
            // The downloader uses MAPNIK rather than mbtilesSource, so network tiles come from the
            // stock source.
            MapTileDownloader downloadProvider = new MapTileDownloader(TileSourceFactory.MAPNIK);
            @SuppressWarnings("rawtypes")
            MapTileModuleProviderBase[] mapProviderBases = { fileArchiveProvider, downloadProvider };
            // Array order sets the lookup order: the archive provider is asked first and the
            // downloader second. Null is passed for the register receiver.
            MapTileProviderArray providerArray = new MapTileProviderArray(mbtilesSource, null, mapProviderBases);
            TilesOverlay mapTiles = new TilesOverlay(providerArray, activity.getApplicationContext());
            mapTiles.setLoadingBackgroundColor(Color.TRANSPARENT);

            final MapView mapView = new MapView(SmartTaxiApplication.getContext());
            LinearLayout l = (LinearLayout) activity.findViewById(R.id.mapview);
            mapView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            l.addView(mapView);
            mapView.setUseDataConnection(true);
            mapView.setMinZoomLevel(GlobalSettings.GpsMinZoom);
            mapView.setMaxZoomLevel(GlobalSettings.GpsMaxZoom);
            mapView.getOverlays().add(mapTiles);
            mapView.setMultiTouchControls(true);
            setHardwareAccelerationOff(mapView);
            return mapView;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("test", String.valueOf(e.getMessage()));
        }
        return null;
    }
}
