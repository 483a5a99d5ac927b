/*
 * Draws an offline route on a mapsforge map from the taxi's last known position to either the
 * current order or a point passed to execute. The route polyline, end marker and last routed-from
 * position are static, so all instances share them. Each run removes the previous layers before
 * adding new ones. Once a route exists, a new one is computed only after the taxi has moved
 * farther than a configured distance. clear resets the remembered position so the next run routes
 * again.
 */
package com.tms.smarttaxidriver.tasks;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import com.graphhopper.GHResponse;
import com.graphhopper.PathWrapper;
import com.graphhopper.util.PointList;
import com.graphhopper.util.shapes.GHPoint3D;
import com.tms.smarttaxidriver.R;
import com.tms.smarttaxidriver.utils.GlobalSettings;
import com.tms.smarttaxidriver.utils.Helper;
import com.tms.smarttaxidriver.utils.RouteProvider;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Join;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.osmdroid.util.GeoPoint;

public class LoadOfflineRoutingOnOfflineMapTask extends AsyncTask<GeoPoint, Void, GHResponse> {

    /**
     * The position the current route was computed from. It is set only when an existing route is
     * redrawn, so it stays null after the first route.
     */
    private static Location _latestLocation;
    private static Polyline roadOverlay;
    private static Marker endMarker;
    private MapView mapView;

    public static void clear(){
        try {
            _latestLocation = null;
        }
        catch (Exception ignored){}
    }

    /**
     * Returns the shared polyline, which is null until a route has been built.
     */
    public static Polyline getRoutingOverlay(){

        return roadOverlay;
    }

    public LoadOfflineRoutingOnOfflineMapTask(Context context, MapView mapView) {

        this.mapView = mapView;

    }


    @Override
    protected GHResponse doInBackground(GeoPoint... geoPoints) {

        Thread.currentThread().setName("LoadOfflineRoutingOnOfflineMapTask");


        Location taxiLocation = SmartTaxiContext.getTaxi().getLastKnowlocation();

        if(taxiLocation != null){

            double destinationLat = 0;
            double destinationLng = 0;

            // The current order is the destination only when execute gets no points and the order
            // latitude is positive. Otherwise the first point passed is used, and any further
            // points are ignored.
            if (SmartTaxiContext.getTaxi().CurrentOrder != null
                    && SmartTaxiContext.getTaxi().CurrentOrder.Lat > 0
                    && geoPoints.length == 0) {

                destinationLat = SmartTaxiContext.getTaxi().CurrentOrder.Lat;
                destinationLng = SmartTaxiContext.getTaxi().CurrentOrder.Lng;

            }else if(geoPoints.length > 0){
                destinationLat = geoPoints[0].getLatitude();
                destinationLng = geoPoints[0].getLongitude();
            }

            // If neither source gives a destination, both coordinates stay 0 and no route is
            // computed.
            if (destinationLat != 0 && destinationLng != 0){

                if(roadOverlay == null){
                    return RouteProvider.GetOfflineRouting(taxiLocation.getLatitude(),
                            taxiLocation.getLongitude(), destinationLat, destinationLng);
                }else{

                    // without a remembered location the route is always rebuilt
                    boolean distanceGreaterThanSettings = true;

                    if(_latestLocation != null){
                        double dist = Helper.getInstance().GetDistanceBKmGradus(taxiLocation.getLatitude(),
                                taxiLocation.getLongitude(), _latestLocation.getLatitude(),_latestLocation.getLongitude());

                        // Distance moved is compared with the setting divided by 1000. When the
                        // taxi has not moved that far, null is returned and the drawn route stays.
                        distanceGreaterThanSettings = dist > (GlobalSettings.DrawOfflineWayToClientEveryAfterNMeters / 1000);
                    }

                    if(distanceGreaterThanSettings){
                        _latestLocation = taxiLocation;
                        return RouteProvider.GetOfflineRouting(taxiLocation.getLatitude(),
                                taxiLocation.getLongitude(), destinationLat, destinationLng);
                    }


                }
            }

        }
        return null;
    }

    @Override
    protected void onPostExecute(GHResponse ghResponse) {

        // A null or failed response leaves the map as it is.
        if(ghResponse != null && !ghResponse.hasErrors()){

            PathWrapper path = ghResponse.getBest();

            ArrayList<GeoPoint> points = new ArrayList<>();

            PointList pointsCoords = path.getPoints();

            for (GHPoint3D crd : pointsCoords) {
                points.add(new GeoPoint(crd.getLat(), crd.getLon()));
            }


            // Old layers are removed from this task's map even when no new polyline is built
            // below.
            if(roadOverlay != null)
                mapView.getLayerManager().getLayers().remove(roadOverlay);

            if(endMarker != null)
                mapView.getLayerManager().getLayers().remove(endMarker);

            roadOverlay = null;
            // A new polyline is built only while the way to the client is drawn or
            // ParticipateInResqueAlertId is 1 or more. Otherwise no route line is drawn.
            if(SmartTaxiContext.getTaxi().IsNeedDrawWayToClient ||
                    SmartTaxiContext.getTaxi().ParticipateInResqueAlertId >= 1) {

                Paint downloadedWayPaint = AndroidGraphicFactory.INSTANCE.createPaint();
                downloadedWayPaint.setStyle(Style.STROKE);
                downloadedWayPaint.setColor(Color.BLUE);
                // route colour as ARGB, depending on night mode
                downloadedWayPaint.setColor(SmartTaxiContext.isNightMode ?
                        -R.anim.abc_fade_in : 0x800000FF);
                downloadedWayPaint.setStrokeWidth(24);
                downloadedWayPaint.setStrokeJoin(Join.MITER);

                roadOverlay = new Polyline(downloadedWayPaint, AndroidGraphicFactory.INSTANCE);

                // Points go straight into the polyline's own coordinate list, so no separate list
                // has to be set on it.
                List<LatLong> wayPoints = roadOverlay.getLatLongs();

                for(GeoPoint point : points){
                    wayPoints.add(new LatLong(point.getLatitude(), point.getLongitude()));
                }
            }

            GeoPoint lastPoint = points.get(points.size() - 1);

            // The end marker sits on the last route point, with its bitmap offset by -32 pixels
            // vertically.
            endMarker = new Marker(
                    new LatLong(lastPoint.getLatitude(), lastPoint.getLongitude()),
                    AndroidGraphicFactory.convertToBitmap(
                            ContextCompat.getDrawable(SmartTaxiContext.appContext,
                                    R.drawable.marker_default)), 0,-32);

            mapView.getLayerManager().getLayers().add(endMarker);
            // The route is added after the marker, so it is drawn above it; invalidate then
            // triggers the redraw.
            if(roadOverlay != null)
                mapView.getLayerManager().getLayers().add(roadOverlay);
            mapView.invalidate();
        }
    }
}
