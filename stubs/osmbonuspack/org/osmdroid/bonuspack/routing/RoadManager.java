/*
 * Stand-in for osmbonuspack's RoadManager (osmbonuspack is served by no registry), with only the
 * members this app uses: the routing call its road managers answer, and the line that shows a
 * road on an osmdroid map.
 */
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

import java.io.IOException;
import java.util.ArrayList;

public abstract class RoadManager {

    /**
     * Returns the road through the waypoints, in their order.
     */
    public abstract Road getRoad(ArrayList<GeoPoint> waypoints) throws IOException;

    /**
     * Builds a line along all of the road's points, in the given colour and width in pixels.
     */
    public static Polyline buildRoadOverlay(Road road, int color, float width) {
        Polyline roadOverlay = new Polyline();
        roadOverlay.setColor(color);
        roadOverlay.setWidth(width);
        roadOverlay.setPoints(road.mRouteHigh);
        return roadOverlay;
    }
}
