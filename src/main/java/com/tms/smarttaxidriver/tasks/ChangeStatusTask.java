/*
 * Changes the taxi's status in the background and shows a toast with the outcome. execute takes
 * the new TaxiStatus as its first argument.
 */
package com.tms.smarttaxidriver.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.tms.smarttaxidriver.R;
import com.tms.smarttaxidriver.data.ResultMessage;
import com.tms.smarttaxidriver.data.TaxiStatus;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

public class ChangeStatusTask extends AsyncTask<TaxiStatus, Void, Void> {

    private Context context;
    private boolean success;
    private ResultMessage message;

    public ChangeStatusTask(Context context){

        this.message = new ResultMessage();
        this.success = false;
        this.context = context;

        // The message starts with the no-connection text. If setStatus fails or throws and leaves
        // the message unchanged, that text is what the toast shows.
        this.message.text = this.context.getString(R.string.no_connection_with_server);
    }

    @Override
    protected Void doInBackground(TaxiStatus... statuses) {

        try {
            Thread.currentThread().setName("ChangeStatusTask");
            success = SmartTaxiContext.getTaxi().setStatus(statuses[0], message);
        }catch (Exception e){
            // An exception counts as failure; the toast then shows whatever message text is set at
            // that point.
            this.success = false;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        String resultText = success ? context.getString(R.string.status_has_changed) : message.text;

        Toast.makeText(context, resultText, Toast.LENGTH_SHORT).show();
    }
}
