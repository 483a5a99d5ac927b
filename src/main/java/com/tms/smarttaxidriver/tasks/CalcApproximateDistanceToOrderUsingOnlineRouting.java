/*
 * Estimates the distance from the taxi to an order with online routing. It stores the length on
 * the order and in the taxi controller, then updates the list row. execute takes the OrderInfo and
 * then the row's ViewHolder.
 */
package com.tms.smarttaxidriver.tasks;

import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;

import com.tms.smarttaxidriver.OrderAdapter;
import com.tms.smarttaxidriver.controllers.TaxiController;
import com.tms.smarttaxidriver.data.OrderInfo;
import com.tms.smarttaxidriver.utils.Helper;
import com.tms.smarttaxidriver.utils.RouteProvider;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

import org.osmdroid.bonuspack.routing.Road;

public class CalcApproximateDistanceToOrderUsingOnlineRouting extends AsyncTask<Object, Void, Road>{

    private OrderAdapter.ViewHolder holder;
    private OrderInfo order;
    private Location taxiLocation;

    @Override
    protected Road doInBackground(Object... objects) {

        Thread.currentThread().setName("CalcApproximateDistanceToOrderUsingOnlineRouting");

        order = (OrderInfo)objects[0];
        holder = (OrderAdapter.ViewHolder)objects[1];
        // The position is read once and kept, so the location saved later is the one the route was
        // computed from.
        taxiLocation = SmartTaxiContext.getTaxi().getLastKnowlocation();


        if(taxiLocation != null && order.hasCoordinates()){

            return  RouteProvider.GetOnlineRouting(
                    taxiLocation.getLatitude(),
                    taxiLocation.getLongitude(),
                    order.Lat,
                    order.Lng);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Road road) {
        super.onPostExecute(road);
        if(road != null){

            TaxiController taxi = SmartTaxiContext.getTaxi();

            // The road length is stored as is with no unit conversion, unlike the offline variant,
            // which divides metres by 1000.
            order.LengthToOrder = road.mLength;
            order.IsApproximateLength = true;
            order.TaxiLocationWhenLengthToOrderCalculated = taxiLocation;


            // Saving under order.Identifier() keeps the distance and the position it was measured
            // from together for that order.
            taxi.saveDistanceToOrder(
                    order.Identifier(),
                    order.LengthToOrder,
                    order.TaxiLocationWhenLengthToOrderCalculated);

            holder.text.setText(Helper.getInstance().getOrderDesc(order, order.LengthToOrder,true,true));

            // Bold marks only orders within MarkOrdersNear, and only while the way to the client
            // is drawn.
            if(taxi.IsNeedDrawWayToClient &&
                    (order.LengthToOrder <= taxi.MarkOrdersNear)){
                holder.text.setTypeface(null, Typeface.BOLD);
            }
        }
    }
}
