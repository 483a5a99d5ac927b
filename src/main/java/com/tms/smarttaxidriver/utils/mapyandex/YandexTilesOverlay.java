/*
 * Draws map tiles over an osmdroid map, working out the tile range itself from the visible
 * bounding box through YandexUtils conversions. The north-west and south-east corners give the
 * first and last tile indices at the current zoom. The first tile's corner is converted back to a
 * screen pixel, and tiles are laid out from there in 256-pixel steps.
 */
package com.tms.smarttaxidriver.utils.mapyandex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.TilesOverlay;

public class YandexTilesOverlay extends TilesOverlay {

    public YandexTilesOverlay(MapTileProviderBase aTileProvider, Context ctx) {
        super(aTileProvider, ctx);
    }

    /**
     * Reused on every draw rather than allocated per tile; mTilePos holds the pixel position of
     * the tile being drawn.
     */
    final private Rect mTileRect = new Rect();
    private final Point mTilePos = new Point();


    @Override
    public void draw(Canvas c, MapView osmv, boolean shadow) {
        final int zoomLevel = osmv.getZoomLevel();

        final Projection pj = osmv.getProjection();
        BoundingBoxE6 bb = osmv.getBoundingBoxE6();
        double[] tmp1 = {bb.getLonWestE6()/1E6, bb.getLatNorthE6()/1E6};
        double[] mercb1 = YandexUtils.geoToMercator(tmp1);
        long[] tmp2 = YandexUtils.mercatorToTiles(mercb1);
        long[] b1 = YandexUtils.getTile(tmp2, zoomLevel);

        double[] tmp3 = {bb.getLonEastE6()/1E6, bb.getLatSouthE6()/1E6};
        double[] mercb2 = YandexUtils.geoToMercator(tmp3);
        long[] tmp4 = YandexUtils.mercatorToTiles(mercb2);
        long[] b2 = YandexUtils.getTile(tmp4, zoomLevel);



        // Reserves room for every visible tile; for example, b1 = (10, 20) and b2 = (12, 21) give
        // 3 columns by 2 rows, so 6 tiles.
        mTileProvider.ensureCapacity((int) ((b2[1]-b1[1]+1)*(b2[0]-b1[0]+1)));
        double[] t1 = YandexUtils.ReGetTile(new long[]{b1[0],b1[1]}, zoomLevel);
        double[] m = YandexUtils.tileToMercator(new long[]{(long) t1[0], (long) t1[1]});
        double[] geo = YandexUtils.mercatorToGeo(m);
        // The arrays hold longitude first, so geo[1] is passed as the latitude.
        pj.toPixels(new GeoPoint(geo[1], geo[0]), mTilePos);

        for( int tiley = (int)b1[1]; tiley <= b2[1]; tiley++) {
            int drawnColumns = 0;
            for (int tilex = (int)b1[0]; tilex <= b2[0]; tilex++) {
                final MapTile tile = new MapTile(zoomLevel, tilex, tiley);

                final Drawable currentMapTile = mTileProvider.getMapTile(tile);
                // A tile that is not yet available is skipped, but its slot still advances the
                // position.
                if (currentMapTile != null) {
                    mTileRect.set(mTilePos.x, mTilePos.y, mTilePos.x + 256, mTilePos.y + 256);
                    currentMapTile.setBounds(mTileRect);
                    currentMapTile.draw(c);
                }

                drawnColumns++;
                mTilePos.x += 256;
            }
            // Returns x to the row's left edge before moving one row down.
            mTilePos.x -= drawnColumns * 256;
            mTilePos.y += 256;

        }


    }
}
