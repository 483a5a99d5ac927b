/*
 * Follows the same routing flow as the Mapsforge variant, but for an osmdroid MapView.
 * doInBackground picks the destination and fetches the road, and onPostExecute replaces the
 * previous overlays with new ones. The static fields keep the last line and marker across
 * instances, and getLastRoadOverlay exposes that line.
 */
package com.tms.smarttaxidriver.tasks;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.widget.Toast;

import com.tms.smarttaxidriver.R;
import com.tms.smarttaxidriver.utils.RouteProvider;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

public class LoadRoutingTask extends AsyncTask<GeoPoint, Void, Void> {
	private Context context;
	private Road road;
	private MapView mapView;

	private static Polyline roadOverlay;
	private static Marker endMarker;

	public static Polyline getLastRoadOverlay(){
		return  roadOverlay;
	}

	public LoadRoutingTask(Context context, MapView mapView) {

		this.context = context;
		this.mapView = mapView;
	}

	@Override
	protected Void doInBackground(GeoPoint... params) {

		Thread.currentThread().setName("LoadRoutingTask");
		Location lastKnowlocation = SmartTaxiContext.getTaxi().getLastKnowlocation();
		// A null location leaves road null, which onPostExecute reports as a routing failure.
		if (lastKnowlocation != null) {
			// Passed params win; the order's coordinates are used only when execute got no
			// arguments and Lat is above zero.
			if (SmartTaxiContext.getTaxi().CurrentOrder != null && SmartTaxiContext.getTaxi().CurrentOrder.Lat > 0 && params.length==0) {
				double lat = SmartTaxiContext.getTaxi().CurrentOrder.Lat;
				double lng = SmartTaxiContext.getTaxi().CurrentOrder.Lng;

				road = RouteProvider.GetOnlineRouting(lastKnowlocation.getLatitude(), lastKnowlocation.getLongitude(), lat,  lng);
			} else if (params.length>0) {
				double lat = params[0].getLatitude();
				double lng = params[0].getLongitude();

				road = RouteProvider.GetOnlineRouting(lastKnowlocation.getLatitude(), lastKnowlocation.getLongitude(), lat,  lng);
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

		super.onPostExecute(result);

		if (road == null)
			Toast.makeText(context, R.string.msg_routingFail, Toast.LENGTH_SHORT).show();
		else {
			// Removing the previous run's overlays first keeps a single route and a single marker
			// on the map.
			mapView.getOverlays().remove(roadOverlay);
			mapView.getOverlays().remove(endMarker);

			// The line is drawn only when guiding to the client or during an alert with id 1 or
			// above; the marker is always redrawn.
			if(SmartTaxiContext.getTaxi().IsNeedDrawWayToClient || SmartTaxiContext.getTaxi().ParticipateInResqueAlertId >= 1) {
				roadOverlay = null;
				// Builds a blue polyline of width 5 from the road.
				roadOverlay = RoadManager.buildRoadOverlay(road, Color.BLUE, 5);
				mapView.getOverlays().add(roadOverlay);
			}

			endMarker = new Marker(mapView);
			// Places the marker on the last point of the low-detail route, the destination.
			endMarker.setPosition(road.getRouteLow().get(road.getRouteLow().size() - 1));
			// Anchors the icon at its bottom centre so its tip rests on the point.
			endMarker.setAnchor(0.5f, 1.0f);
			mapView.getOverlays().add(endMarker);

			mapView.invalidate();
		}
	}
}
