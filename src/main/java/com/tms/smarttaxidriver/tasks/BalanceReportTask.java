/*
 * Fetches the driver's balance report behind a non-cancelable progress dialog. On the UI thread it
 * then hands the report to the listener or shows an error toast.
 */
package com.tms.smarttaxidriver.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.tms.smarttaxidriver.R;
import com.tms.smarttaxidriver.data.DriverBalanceReport;
import com.tms.smarttaxidriver.network.ServerConnectionWrapper;

public class BalanceReportTask extends AsyncTask<Void, Void, Void> {

    private IBalanceReportListener listener;
    private Context context;
    private ProgressDialog dialog;
    /**
     * Written on the background thread and read in onPostExecute; null means the fetch failed.
     */
    private DriverBalanceReport balanceReport;

    public BalanceReportTask(Context context, IBalanceReportListener listener){

        this.listener = listener;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.balance_report_processing));
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected Void doInBackground(Void... voids) {

        try {
            balanceReport = ServerConnectionWrapper.getInstance().getBalanceReport();

        }catch (Exception e){
            // Any exception becomes a null report, which onPostExecute turns into the error toast.
            balanceReport = null;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        // The dialog is dismissed first on every path, success or failure.
        dialog.dismiss();

        if(balanceReport != null){

            // With no listener, a received report is silently dropped and no toast is shown
            // either.
            if(listener!= null){
                listener.BalanceReportReceived(balanceReport);
            }
        }else{
            Toast.makeText(context, context.getString(R.string.balance_report_error), Toast.LENGTH_LONG).show();
        }
    }
}
