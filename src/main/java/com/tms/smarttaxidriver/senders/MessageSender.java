/*
 * Sends the text form of the first execute argument as a private message in the background and
 * yields the integer the connection returns.
 */
package com.tms.smarttaxidriver.senders;

import android.os.AsyncTask;

import com.tms.smarttaxidriver.network.ServerConnectionWrapper;

public class MessageSender extends AsyncTask<Object, Void, Integer> {

    @Override
    protected Integer doInBackground(Object... objects) {

        return ServerConnectionWrapper.getInstance()
                .sendPrivateMessageToServer(objects[0].toString());
    }
}
