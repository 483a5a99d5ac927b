/*
 * Sends the on-place command for an order in the background and reports the outcome to a listener
 * on the UI thread. execute takes the OrderInfo, a Long time difference, a ResultMessage and the
 * listener, in that order.
 */
package com.tms.smarttaxidriver.senders;

import android.os.AsyncTask;

import com.tms.smarttaxidriver.data.HttpResult;
import com.tms.smarttaxidriver.data.OrderInfo;
import com.tms.smarttaxidriver.data.ResultMessage;
import com.tms.smarttaxidriver.network.ServerConnectionWrapper;
import com.tms.smarttaxidriver.tasks.IOnPlaceCommandResultListener;

public class OnPlaceHelper extends AsyncTask<Object, Void, HttpResult> {

    /**
     * These fields are set in doInBackground and read in onPostExecute; AsyncTask makes those
     * writes visible to the UI thread.
     */
    private IOnPlaceCommandResultListener listener;
    private ResultMessage failMessage;

    @Override
    protected HttpResult doInBackground(Object... objects) {

        OrderInfo order = (OrderInfo) objects[0];
        Long timeDiff = (Long) objects[1];
        failMessage = (ResultMessage) objects[2];
        listener = (IOnPlaceCommandResultListener)objects[3];

        return ServerConnectionWrapper.getInstance()
                .onPlace(order.OriginCompanyId,order.OrderId,timeDiff,failMessage);
    }

    @Override
    protected void onPostExecute(HttpResult result) {
        super.onPostExecute(result);
        switch (result){
            case Success:
                listener.Success();
                break;
            case Fail:
                // The text shown is read from the same ResultMessage that was passed to onPlace.
                listener.Fail(failMessage.text);
                break;
            // Any result other than Success or Fail is reported as a network error.
            default:
                listener.InetError();
                break;
        }
    }
}
