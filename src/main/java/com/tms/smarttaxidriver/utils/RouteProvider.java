/*
 * Builds a route between two coordinates in one of two ways: through the road service set on the
 * taxi controller, which returns an osmdroid Road, or from a local GraphHopper graph, which
 * returns a GHResponse. Both methods keep no state and create their routing objects new on every
 * call; failures come back as null.
 */
package com.tms.smarttaxidriver.utils;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.tms.smarttaxidriver.utils.OfflineData.OfflineRoutingHelper;

import java.util.ArrayList;

import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.util.GeoPoint;

/**
 * Route provider for retrieving online or offline road path
 */
public class RouteProvider
{
    /**
     * Calculates route from point to point and returns online Road object
     *
     * @param iStartLat Start latitude
     * @param iStartLon Start longitude
     * @param iEndLat Destination latitude
     * @param iEndLon Destination longitude
     *
     * @return Road object or null in case of error
     */
    public static Road GetOnlineRouting(double iStartLat,double iStartLon,double iEndLat,double iEndLon)
    {
        // A new manager, pointed at the taxi's RoadServiceUrl, is made on every call.
        SmartTaxiOsmManager roadManager = new SmartTaxiOsmManager(SmartTaxiContext.appContext);
        roadManager.setService(SmartTaxiContext.getTaxi().RoadServiceUrl);
        ArrayList<GeoPoint> points = new ArrayList<>();
        points .add(new GeoPoint(iStartLat,iStartLon));
        points .add(new GeoPoint(iEndLat, iEndLon));

        // The road service is asked only when a way to the client must be drawn or the taxi takes
        // part in an alert with a positive id; otherwise a Road is built from the two waypoints
        // with no service call.
        if(SmartTaxiContext.getTaxi().IsNeedDrawWayToClient || SmartTaxiContext.getTaxi().ParticipateInResqueAlertId > 0) {
            try {
                return roadManager.getRoad(points);
            } catch (Exception e) {
                e.printStackTrace();

                return null;
            }
        } else {
            return new Road(points);
        }
    }

    /**
     * Calculates route from point to point and returns offline GraphHopper route object
     *
     * @param iStartLat Start latitude
     * @param iStartLon Start longitude
     * @param iEndLat Destination latitude
     * @param iEndLon Destination longitude
     *
     * @return GHResponse object or null in case of error
     */
    public static GHResponse GetOfflineRouting(double iStartLat, double iStartLon, double iEndLat, double iEndLon)
    {
        // The graph is loaded from the offline data path on every call, before any routing, and
        // closed again after it.
        GraphHopper hopper = new GraphHopper().forMobile();
        try {
            hopper.load(OfflineRoutingHelper.getInstance().getDataFullPath());

            // Bidirectional Dijkstra is requested, and the instructions hint is set to false so
            // that no turn instructions are asked for.
            GHRequest request = new GHRequest(iStartLat, iStartLon, iEndLat, iEndLon).setAlgorithm("dijkstrabi");
            request.getHints().put("instructions", "false");
            return hopper.route(request);
        }
        catch (Exception ex)
        {
            // Any failure, including a failed graph load, returns null instead of throwing.
            return  null;
        }
        finally {
            hopper.close();
        }
    }
}
