/*
 * Asks the taxi controller to open an order picked up on the street, with a non-cancellable
 * progress dialog shown meanwhile. On success it opens MeterActivity and finishes the calling
 * activity; otherwise it toasts the text held in message.
 */
package com.tms.smarttaxidriver.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.tms.smarttaxidriver.MeterActivity;
import com.tms.smarttaxidriver.R;
import com.tms.smarttaxidriver.data.ResultMessage;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

public class TakeOrderFromStreetTask extends AsyncTask<Void, Void, Void> {
	private ProgressDialog dialog;
	private ResultMessage message = new ResultMessage();
	private boolean success = false;
	private Context context;

	public TakeOrderFromStreetTask(Context context) {
		this.context = context;
		// Preset so that the no-connection text is what the user sees unless takeOrderFromStreet
		// replaces it.
		this.message.text = this.context.getString(R.string.no_connection_with_server);
	}

	@Override
	protected void onPreExecute() {

		this.dialog = new ProgressDialog(context);
		this.dialog.setMessage(this.context.getString(R.string.order_processing));
		this.dialog.setCancelable(false);
		this.dialog.show();
	}

	@Override
	protected Void doInBackground(Void... params) {
		Thread.currentThread().setName("TakeOrderFromStreetTask");
		try {
			success = SmartTaxiContext.getTaxi().takeOrderFromStreet(message);
		} catch (Exception ex) {
			// Any exception counts as failure, and message keeps its current text for the toast.
			success = false;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// The dialog is dismissed before either outcome so it never outlives the task.
		dialog.dismiss();
		if (success) {
			// context must be an Activity, since it is cast and finished right after the meter
			// screen starts.
			Intent intent = new Intent(context, MeterActivity.class);
			context.startActivity(intent);
			((Activity) context).finish();
		} else {
			Toast.makeText(context, message.text, Toast.LENGTH_LONG).show();
		}
	}
}
