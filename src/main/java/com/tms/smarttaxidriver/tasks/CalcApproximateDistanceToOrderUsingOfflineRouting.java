/*
 * Estimates the road distance from the taxi's last known position to an order using offline
 * routing. It stores the result on the order and in the taxi controller, then refreshes the
 * order's list row. execute takes the OrderInfo and the row's ViewHolder, in that order. Routing
 * runs in the background and the row update runs on the UI thread.
 */
package com.tms.smarttaxidriver.tasks;

import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;

import com.graphhopper.GHResponse;
import com.graphhopper.PathWrapper;
import com.tms.smarttaxidriver.OrderAdapter;
import com.tms.smarttaxidriver.controllers.TaxiController;
import com.tms.smarttaxidriver.data.OrderInfo;
import com.tms.smarttaxidriver.utils.Helper;
import com.tms.smarttaxidriver.utils.RouteProvider;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

public class CalcApproximateDistanceToOrderUsingOfflineRouting extends AsyncTask<Object, Void, GHResponse>{

    private OrderAdapter.ViewHolder holder;
    private OrderInfo order;
    private Location taxiLocation;

    @Override
    protected GHResponse doInBackground(Object... objects) {

        Thread.currentThread().setName("CalcApproximateDistanceToOrderUsingOfflineRouting");

        order = (OrderInfo)objects[0];
        holder = (OrderAdapter.ViewHolder)objects[1];
        taxiLocation = SmartTaxiContext.getTaxi().getLastKnowlocation();


        // No route is computed without a known taxi position and order coordinates, and a null
        // or failed result leaves the row unchanged.
        if(taxiLocation != null && order.hasCoordinates()){
            return RouteProvider.GetOfflineRouting(
                    taxiLocation.getLatitude(),
                    taxiLocation.getLongitude(),
                    order.Lat,
                    order.Lng);
        }
        return null;
    }

    @Override
    protected void onPostExecute(GHResponse ghResponse) {
        super.onPostExecute(ghResponse);
        if(ghResponse != null && !ghResponse.hasErrors()){

            TaxiController taxi = SmartTaxiContext.getTaxi();

            PathWrapper path = ghResponse.getBest();

            // The path distance is in metres and is stored in kilometres, so 2350 m becomes 2.35.
            order.LengthToOrder = path.getDistance() / 1000;
            order.IsApproximateLength = true;
            // The position used for routing is kept with the length, so the stored distance can be
            // related to where it was measured from.
            order.TaxiLocationWhenLengthToOrderCalculated = taxiLocation;


            taxi.saveDistanceToOrder(
                    order.Identifier(),
                    order.LengthToOrder,
                    order.TaxiLocationWhenLengthToOrderCalculated);

            holder.text.setText(Helper.getInstance().getOrderDesc(order, order.LengthToOrder,true,true));

            // The row turns bold only when the way to the client is drawn and the order lies
            // within MarkOrdersNear.
            if(taxi.IsNeedDrawWayToClient &&
                    (order.LengthToOrder <= taxi.MarkOrdersNear)){
                holder.text.setTypeface(null, Typeface.BOLD);
            }
        }
    }
}
