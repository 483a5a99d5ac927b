/*
 * Reports on a background thread that the passenger is on board. It passes execute's OrderInfo,
 * Long time difference, Double latitude and Double longitude, in that positional order, to onBoard.
 */
package com.tms.smarttaxidriver.senders;

import android.os.AsyncTask;

import com.tms.smarttaxidriver.data.OrderInfo;
import com.tms.smarttaxidriver.network.ServerConnectionWrapper;

public class OnBoardHelper extends AsyncTask<Object, Void, Void> {

    @Override
    protected Void doInBackground(Object... objects) {

        OrderInfo order = (OrderInfo) objects[0];
        Long timeDiff = (Long) objects[1];
        Double lat = (Double) objects[2];
        Double lng = (Double) objects[3];

        ServerConnectionWrapper.getInstance()
                .onBoard(order, timeDiff, lng, lat);

        return null;
    }
}
