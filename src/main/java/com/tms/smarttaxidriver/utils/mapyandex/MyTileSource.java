/*
 * Builds osmdroid tile URLs by filling a format-string base URL with the tile's coordinates.
 */
package com.tms.smarttaxidriver.utils.mapyandex;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

public class MyTileSource extends XYTileSource {
    public MyTileSource(String aName, final int aZoomMinLevel, final int aZoomMaxLevel, final int aTileSizePixels,
                        final String aImageFilenameEnding, final String... aBaseUrl) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }

    @Override
    public String getTileURLString(final MapTile aTile) {
        // Arguments are passed in the order x, y, zoom, so the base URL's placeholders must expect
        // that order.
        return String.format(getBaseUrl(), aTile.getX(), aTile.getY(), aTile.getZoomLevel());
    }
}
