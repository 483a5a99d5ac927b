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
        double[] northWest = {bb.getLonWestE6()/1E6, bb.getLatNorthE6()/1E6};
        double[] northWestMercator = YandexUtils.geoToMercator(northWest);
        long[] northWestPixel = YandexUtils.mercatorToTiles(northWestMercator);
        long[] firstTile = YandexUtils.getTile(northWestPixel, zoomLevel);

        double[] southEast = {bb.getLonEastE6()/1E6, bb.getLatSouthE6()/1E6};
        double[] southEastMercator = YandexUtils.geoToMercator(southEast);
        long[] southEastPixel = YandexUtils.mercatorToTiles(southEastMercator);
        long[] lastTile = YandexUtils.getTile(southEastPixel, zoomLevel);



        // Reserves room for every visible tile; for example, firstTile = (10, 20) and lastTile =
        // (12, 21) give 3 columns by 2 rows, so 6 tiles.
        mTileProvider.ensureCapacity((int) ((lastTile[1]-firstTile[1]+1)*(lastTile[0]-firstTile[0]+1)));
        double[] firstTilePixel = YandexUtils.ReGetTile(new long[]{firstTile[0],firstTile[1]}, zoomLevel);
        double[] firstTileMercator = YandexUtils.tileToMercator(new long[]{(long) firstTilePixel[0], (long) firstTilePixel[1]});
        double[] firstTileGeo = YandexUtils.mercatorToGeo(firstTileMercator);
        // The arrays hold longitude first, so firstTileGeo[1] is passed as the latitude.
        pj.toPixels(new GeoPoint(firstTileGeo[1], firstTileGeo[0]), mTilePos);

        for( int tiley = (int)firstTile[1]; tiley <= lastTile[1]; tiley++) {
            int drawnColumns = 0;
            for (int tilex = (int)firstTile[0]; tilex <= lastTile[0]; tilex++) {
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
