/*
 * Reports a bad order on a background thread. execute must receive the OrderInfo, a Long time
 * difference and a String reason in that order, since each is cast by position.
 */
package com.tms.smarttaxidriver.senders;

import android.os.AsyncTask;

import com.tms.smarttaxidriver.data.OrderInfo;
import com.tms.smarttaxidriver.network.ServerConnectionWrapper;

public class BadOrderHelper extends AsyncTask<Object, Void, Void> {

    @Override
    protected Void doInBackground(Object... objects) {

        OrderInfo order = (OrderInfo) objects[0];
        Long timeDiff = (Long) objects[1];
        String reason = (String) objects[2];

        ServerConnectionWrapper.getInstance()
                .badOrder(order,timeDiff,reason);

        return null;
    }
}
