/*
 * Builds a mapsforge MapView that renders vector tiles offline from a local map file, adds it to
 * the activity's mapview layout, and applies a day or night render theme. init must run before
 * createMapView, because the view and the TileRendererLayer draw through
 * AndroidGraphicFactory.INSTANCE, which init creates. destroy clears that factory's resource
 * memory cache. createMapView returns null on any exception, such as a missing or unreadable map
 * file, and logs nothing.
 */
package com.tms.smarttaxidriver.utils;

import android.app.Activity;
import android.widget.LinearLayout;

import com.tms.smarttaxidriver.R;
import com.tms.smarttaxidriver.SmartTaxiApplication;
import com.tms.smarttaxidriver.utils.OfflineData.OfflineMapHelper;

import java.io.File;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

public class MapViewOfflineFactory {

    public static void init(){
        AndroidGraphicFactory.createInstance(SmartTaxiApplication.getApp());
    }

    public static MapView createMapView(Activity activity) {
        return createVectorMapView(activity);
    }

    private static MapView createVectorMapView(Activity activity){
        try {
            MapView mapView = new MapView(activity);
            LinearLayout l = (LinearLayout) activity.findViewById(R.id.mapview);
            mapView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
            l.addView(mapView);
            mapView.setClickable(true);
            mapView.getMapScaleBar().setVisible(true);
            mapView.setBuiltInZoomControls(true);
            mapView.setZoomLevelMin((byte)GlobalSettings.GpsMinZoom);
            mapView.setZoomLevelMax((byte)GlobalSettings.GpsMaxZoom);
            // The in-memory and disk tile cache, named mapcache, is sized from the view's tile
            // size and overdraw factor with a screen ratio of 1.
            TileCache tileCache = AndroidUtil.createTileCache(SmartTaxiContext.appContext, "mapcache",
                    mapView.getModel().displayModel.getTileSize(), 1f,
                    mapView.getModel().frameBufferModel.getOverdrawFactor());
            // The path comes from OfflineMapHelper. MapFile throws if the file cannot be opened,
            // which sends control to the catch below.
            File file = new File(OfflineMapHelper.getInstance().getDataFullPath());
            MapFile mapFile = new MapFile(file);
            TileRendererLayer tileRendererLayer = new TileRendererLayer(tileCache, mapFile,
                    mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE);

            // The theme is set before the layer is added, so the first render already uses it.
            applyTheme(tileRendererLayer);

            mapView.getLayerManager().getLayers().add(tileRendererLayer);
            // Starts at a fixed centre and at zoom 18, the maximum allowed above.
            mapView.setCenter(new LatLong(42.866035, 74.616952));
            mapView.setZoomLevel((byte)GlobalSettings.GpsDefaultZoom);

            return mapView;
        }
        catch (Exception e){
            return null;
        }

    }

    /**
     * Chooses the night or day asset theme from SmartTaxiContext.isNightMode. If setting it
     * throws, it logs the error and falls back to the built-in OSMARENDER theme.
     */
    private static void applyTheme(TileRendererLayer tileRendererLayer){
        try{
            tileRendererLayer.setXmlRenderTheme(SmartTaxiContext.isNightMode ? MapsForgeCustomRenderTheme.Night : MapsForgeCustomRenderTheme.Day);
        }
        catch (Exception e){
            Logger.Write("Error occurred while applying theme");
            tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
        }

    }
    public static void destroy(){
        AndroidGraphicFactory.clearResourceMemoryCache();
    }
}
