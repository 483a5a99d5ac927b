/*
 * Coordinate conversions for tiles drawn in the ellipsoidal (WGS-84) Mercator projection. Every
 * pair is ordered {lon, lat} or {x, y}. Mercator x grows eastwards and y northwards, in metres.
 * "Tiles" are pixel coordinates at the deepest zoom, 23, counted from the north-west corner of
 * the world, whose width 2 * pi * R spans 256 * 2^23 of them. At zoom z a tile's number is that
 * pixel coordinate divided by 256 * 2^(23 - z).
 */
package com.tms.smarttaxidriver.utils.mapyandex;

public class YandexUtils {

    /** WGS-84 semi-major axis in metres and first eccentricity. */
    private static final double RADIUS = 6378137.0;
    private static final double ECCENTRICITY = 0.0818191908426215;

    /** Half the world's width in Mercator metres: the projection runs from -this to +this. */
    private static final double HALF_WORLD = Math.PI * RADIUS;

    private static final int MAX_ZOOM = 23;
    private static final int TILE_SIZE = 256;

    /** Pixels at the deepest zoom per Mercator metre: 2^31 pixels over the world's width. */
    private static final double PIXELS_PER_METRE = ((double) TILE_SIZE * (1L << MAX_ZOOM)) / (2 * HALF_WORLD);

    public static double[] geoToMercator(double[] geo) {
        double lon = Math.toRadians(geo[0]);
        double lat = Math.toRadians(geo[1]);
        double esin = ECCENTRICITY * Math.sin(lat);
        double y = Math.log(Math.tan(Math.PI / 4 + lat / 2) * Math.pow((1 - esin) / (1 + esin), ECCENTRICITY / 2));
        return new double[]{RADIUS * lon, RADIUS * y};
    }

    public static double[] mercatorToGeo(double[] mercator) {
        double lon = mercator[0] / RADIUS;
        double t = Math.exp(-mercator[1] / RADIUS);
        // The latitude has no closed form; it is found by repeating the step until it settles.
        double lat = Math.PI / 2 - 2 * Math.atan(t);
        for (int i = 0; i < 15; i++) {
            double esin = ECCENTRICITY * Math.sin(lat);
            double next = Math.PI / 2 - 2 * Math.atan(t * Math.pow((1 - esin) / (1 + esin), ECCENTRICITY / 2));
            if (Math.abs(next - lat) < 1e-12) {
                lat = next;
                break;
            }
            lat = next;
        }
        return new double[]{Math.toDegrees(lon), Math.toDegrees(lat)};
    }

    public static long[] mercatorToTiles(double[] mercator) {
        return new long[]{
                (long) Math.floor((HALF_WORLD + mercator[0]) * PIXELS_PER_METRE),
                (long) Math.floor((HALF_WORLD - mercator[1]) * PIXELS_PER_METRE)};
    }

    public static double[] tileToMercator(long[] tiles) {
        return new double[]{
                tiles[0] / PIXELS_PER_METRE - HALF_WORLD,
                HALF_WORLD - tiles[1] / PIXELS_PER_METRE};
    }

    /**
     * Returns the numbers {x, y} of the zoom-level tile that holds the given deepest-zoom pixel.
     */
    public static long[] getTile(long[] tiles, int zoom) {
        long span = tileSpan(zoom);
        return new long[]{tiles[0] / span, tiles[1] / span};
    }

    /**
     * The inverse of getTile: the deepest-zoom pixel of the tile's north-west corner.
     */
    public static double[] ReGetTile(long[] tile, int zoom) {
        long span = tileSpan(zoom);
        return new double[]{tile[0] * span, tile[1] * span};
    }

    /** Deepest-zoom pixels along one side of a tile at the given zoom. */
    private static long tileSpan(int zoom) {
        return (long) TILE_SIZE << (MAX_ZOOM - zoom);
    }
}
