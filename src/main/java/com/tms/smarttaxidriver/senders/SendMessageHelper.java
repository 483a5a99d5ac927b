/*
 * Sends a string in the background over a TaxiConnection given as the first execute argument, with
 * the text second. The response string is discarded.
 */
package com.tms.smarttaxidriver.senders;

import android.os.AsyncTask;

import com.tms.smarttaxidriver.network.TaxiConnection;

public class SendMessageHelper extends AsyncTask<Object, Void, Void> {


    @Override
    protected Void doInBackground(Object... objects) {

        TaxiConnection connection = (TaxiConnection) objects[0];
        String text = (String) objects[1];

        connection.SendRequestAndGetString(false,text);

        return null;
    }
}
