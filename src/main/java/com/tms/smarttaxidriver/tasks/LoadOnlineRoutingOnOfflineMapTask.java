/*
 * Computes a driving route in the background from the taxi's last known location and draws it on a
 * Mapsforge MapView on the UI thread. The destination is the first GeoPoint passed to execute or,
 * when none is passed, the current order's coordinates. The route polyline and end marker live in
 * static fields shared by every instance, so each run first removes the layers the previous run
 * added and then adds fresh ones. getRoutingOverlay hands the latest polyline to other code, and
 * clear resets the static last-location field.
 */
package com.tms.smarttaxidriver.tasks;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.tms.smarttaxidriver.R;
import com.tms.smarttaxidriver.controllers.TaxiController;
import com.tms.smarttaxidriver.utils.RouteProvider;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

import java.util.List;

import org.mapsforge.core.graphics.Join;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.util.GeoPoint;

public class LoadOnlineRoutingOnOfflineMapTask extends AsyncTask<GeoPoint, Void, Void> {
	private Context context;
	private Road road;
	private TaxiController taxi;
	/**
	 * Static so that one task instance can remove the layer added by an earlier instance; it stays
	 * null until a route is drawn while the draw condition below holds.
	 */
	private static Polyline roadOverlay;
	private static Marker endMarker;
	private static Location _latestLocation;

	public static void clear(){
		try{
			_latestLocation = null;
		}catch (Exception e){}
	}
	private MapView mapView;
	public LoadOnlineRoutingOnOfflineMapTask(Context context, MapView mapView) {
		this.taxi = SmartTaxiContext.getTaxi();
		this.context = context;
		this.mapView = mapView;
	}

	public static Polyline getRoutingOverlay(){
		return  roadOverlay;
	}

	@Override
	protected Void doInBackground(GeoPoint... params) {

		Thread.currentThread().setName("LoadOnlineRoutingOnOfflineMapTask");
		// Without a known position there is no start point, so road stays null and onPostExecute
		// shows the routing-failure toast.
		Location lastKnowlocation =  taxi.getLastKnowlocation();

		if(lastKnowlocation == null){
			return null;
		}

		// An explicit GeoPoint always takes precedence, because the order is used only when params
		// is empty. Lat > 0 treats a zero or negative latitude as no destination; for example,
		// execute() with an order at Lat 0 matches neither branch and leaves road null.
		if (taxi.CurrentOrder != null && taxi.CurrentOrder.Lat > 0 && params.length==0) {
			double lat = taxi.CurrentOrder.Lat;
			double lng = taxi.CurrentOrder.Lng;

			road = RouteProvider.GetOnlineRouting(lastKnowlocation.getLatitude(), lastKnowlocation.getLongitude(), lat,  lng);
		} else if (params.length>0) {
			double lat = params[0].getLatitude();
			double lng = params[0].getLongitude();

			road = RouteProvider.GetOnlineRouting(lastKnowlocation.getLatitude(), lastKnowlocation.getLongitude(), lat,  lng);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

		super.onPostExecute(result);

		// A null road covers three cases: no known location, no usable destination, or a routing
		// call that returned nothing.
		if (road == null)
			Toast.makeText(context, R.string.msg_routingFail, Toast.LENGTH_SHORT).show();
		else {
			if(roadOverlay != null)
				mapView.getLayerManager().getLayers().remove(roadOverlay);
			if(endMarker != null)
				mapView.getLayerManager().getLayers().remove(endMarker);

			roadOverlay = null;
			// The route line is built only while the driver must be guided to the client or takes
			// part in an alert with id 1 or above; the end marker is added in either case.
			if(SmartTaxiContext.getTaxi().IsNeedDrawWayToClient || SmartTaxiContext.getTaxi().ParticipateInResqueAlertId >= 1) {

				Paint roadPaintFill = AndroidGraphicFactory.INSTANCE.createPaint();
				roadPaintFill.setStyle(Style.STROKE);

				if(SmartTaxiContext.isNightMode)
					roadPaintFill.setColor(-(R.anim.abc_fade_in));
				else
					roadPaintFill.setColor(-2147483393);
				roadPaintFill.setStrokeWidth(24.0F);
				roadPaintFill.setStrokeJoin(Join.MITER);

				roadOverlay = new Polyline(roadPaintFill, AndroidGraphicFactory.INSTANCE);
				// Fills getLatLongs in place with the mRouteHigh points, in route order, so the
				// polyline holds the full high-detail path.
				List<LatLong> routeArray = roadOverlay.getLatLongs();

				for(GeoPoint point:road.mRouteHigh){
					routeArray.add(new LatLong(point.getLatitude(), point.getLongitude()));
				}
			}
			// The marker sits on the final point of getRouteLow, which is the route's end.
			endMarker = new Marker(new LatLong(road.getRouteLow().get(road.getRouteLow().size() - 1).getLatitude(),
					road.getRouteLow().get(road.getRouteLow().size() - 1).getLongitude()), AndroidGraphicFactory.convertToBitmap(ContextCompat.getDrawable(SmartTaxiContext.appContext, R.drawable.marker_default)), 0, -32);
			mapView.getLayerManager().getLayers().add(endMarker);
			// no route line exists yet when drawing the way is not needed
			if(roadOverlay != null)
				mapView.getLayerManager().getLayers().add(roadOverlay);
			// Forces a redraw so the swapped layers appear at once.
			mapView.invalidate();
		}
	}
}
