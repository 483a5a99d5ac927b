/*
 * Reports a bad order on a background thread. execute must receive the OrderInfo, a Long key and a
 * String mail in that order, since each is cast by position.
 */
package com.tms.smarttaxidriver.senders;

import android.os.AsyncTask;

import com.tms.smarttaxidriver.data.OrderInfo;
import com.tms.smarttaxidriver.network.ServerConnectionWrapper;

public class BadOrderHelper extends AsyncTask<Object, Void, Void> {

    @Override
    protected Void doInBackground(Object... objects) {

        OrderInfo order = (OrderInfo) objects[0];
        Long key = (Long) objects[1];
        String mail = (String) objects[2];

        ServerConnectionWrapper.getInstance()
                .badOrder(order,key,mail);

        return null;
    }
}
