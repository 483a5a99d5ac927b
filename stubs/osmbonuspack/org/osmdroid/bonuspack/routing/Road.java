/*
 * Stand-in for osmbonuspack's Road (osmbonuspack is served by no registry), with only the members
 * this app uses. A road is the list of its points in order and its length in kilometres. Built
 * from waypoints alone it is the straight line through them, its length the sum of the
 * great-circle distances between them; a road manager sets the length a routing service gives.
 */
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class Road {

    /** Length of the road in kilometres. */
    public double mLength;

    /** Every point of the road, in order. */
    public ArrayList<GeoPoint> mRouteHigh;

    public Road(ArrayList<GeoPoint> waypoints) {
        mRouteHigh = new ArrayList<>(waypoints);
        for (int i = 1; i < mRouteHigh.size(); i++)
            mLength += mRouteHigh.get(i - 1).distanceTo(mRouteHigh.get(i)) / 1000.0;
    }

    /**
     * The road's points for drawing and for its ends; this stand-in keeps no thinned-out copy, so
     * they are the same as mRouteHigh.
     */
    public ArrayList<GeoPoint> getRouteLow() {
        return mRouteHigh;
    }
}
