/*
 * Finishes an order on a background thread by passing five execute arguments, cast by position, to
 * finishOrder: OrderInfo, Double distance, FinishedOrderInfo, TripCost and Long time
 * difference. Any other order or type fails with a ClassCastException before the server is
 * contacted.
 */
package com.tms.smarttaxidriver.senders;

import android.os.AsyncTask;

import com.tms.smarttaxidriver.data.FinishedOrderInfo;
import com.tms.smarttaxidriver.data.OrderInfo;
import com.tms.smarttaxidriver.data.TripCost;
import com.tms.smarttaxidriver.network.ServerConnectionWrapper;

public class FinishOrderHelper extends AsyncTask<Object, Void, Void> {

    @Override
    protected Void doInBackground(Object... objects) {

        OrderInfo orderInfo = (OrderInfo) objects[0];
        Double distance = (Double) objects[1];
        FinishedOrderInfo finishedOrderInfo = (FinishedOrderInfo) objects[2];
        TripCost tripCost = (TripCost) objects[3];
        Long timeDiff = (Long) objects[4];

        ServerConnectionWrapper.getInstance()
                .finishOrder(orderInfo, distance, finishedOrderInfo, tripCost, timeDiff);

        return null;
    }
}
