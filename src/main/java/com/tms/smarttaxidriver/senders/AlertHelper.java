/*
 * Sends an alert through the shared server connection on a background thread; it takes no input
 * and reports no result.
 */
package com.tms.smarttaxidriver.senders;

import android.os.AsyncTask;

import com.tms.smarttaxidriver.network.ServerConnectionWrapper;

public class AlertHelper extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... voids) {

        ServerConnectionWrapper.getInstance()
                .sendAlert();

        return null;
    }
}
