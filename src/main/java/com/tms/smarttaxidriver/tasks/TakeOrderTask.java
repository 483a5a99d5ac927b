/*
 * Takes an offered order for the driver while a blocking progress dialog is shown. doInBackground
 * calls takeOrder repeatedly until it succeeds or returns a message. onPostExecute then moves to
 * the map, orders list or meter screen depending on the outcome. The constructor clears
 * SmartTaxiContext.OrderForConfirmation as soon as a take starts, and context must be an Activity
 * because it is finished in every outcome.
 */
package com.tms.smarttaxidriver.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.tms.smarttaxidriver.MeterActivity;
import com.tms.smarttaxidriver.OrdersListActivity;
import com.tms.smarttaxidriver.R;
import com.tms.smarttaxidriver.data.OrderInfo;
import com.tms.smarttaxidriver.data.ResultMessage;
import com.tms.smarttaxidriver.utils.GlobalSettings;
import com.tms.smarttaxidriver.utils.Helper;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

public class TakeOrderTask extends AsyncTask<Void, Void, Void> {

	private ProgressDialog dialog;
	private Context context;
	private OrderInfo order;
	private boolean success;
	private boolean nextOrder;
	private ResultMessage message;

	@Override
	protected void onPreExecute() {
		this.dialog = new ProgressDialog(context);
		this.dialog.setMessage(context.getString(R.string.order_processing));
		this.dialog.setCancelable(false);
		this.dialog.show();
	}

	public TakeOrderTask(Context context, OrderInfo order, boolean nextOrder) {
		this.context = context;
		this.order = order;
		this.nextOrder = nextOrder;

		message = new ResultMessage();
		// The default text shown on failure unless a takeOrder call replaces it.
		message.text = this.context.getString(R.string.no_connection_with_server);

		SmartTaxiContext.OrderForConfirmation = null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Thread.currentThread().setName("TakeOrderTask");
		try {
			// Without a rate for the current order, the take is not attempted and the user is told
			// to reload the app.
			if (SmartTaxiContext.getTaxi().getRateForCurrentOrder() == null) {
				success = false;
				message.text = context.getString(R.string.need_reload_app);
				return null;
			}

			boolean nextTry = true;

			// repeat until the order is taken or the server answers with a message
			while (nextTry) {

				success = SmartTaxiContext.getTaxi().takeOrder(order.OriginCompanyId, order.OrderId, message);
				// A null or empty text counts as no answer, so the loop sleeps
				// OnTakeOrderRepeatCommandTimeout and tries again. There is no retry limit: the
				// loop ends only on success, on a non-empty message, or on an exception such as an
				// interrupted sleep.
				if(success || (message != null && message.text != null && !message.text.equals(""))) {
					nextTry = false;
				}else{
					Thread.sleep(GlobalSettings.OnTakeOrderRepeatCommandTimeout);
				}
			}
		}
		catch (Exception ex) {
			// An exception ends the loop as a failure, and the toast shows whatever text message
			// holds at that point.
			success = false;
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

		dialog.dismiss();

		if (success) {

			// The map opens when there is no next order or this take was not for the next order.
			// For example, with nextOrder true and getNextOrder non-null, the code only toasts and
			// finishes, returning to the previous screen.
			if ((SmartTaxiContext.getTaxi().getNextOrder() == null) || !nextOrder)
			{
				Intent intent = new Intent(context, Helper.getMapActivity());
				context.startActivity(intent);
			}

			Toast.makeText(context, context.getString(R.string.order_accepted_for_execution), Toast.LENGTH_SHORT).show();

			((Activity) context).finish();
		} else {

			Toast.makeText(context, message.text, Toast.LENGTH_LONG).show();

			// On failure, the driver returns to the meter if an order is already running, and
			// otherwise to the orders list.
			if (SmartTaxiContext.getTaxi().CurrentOrder == null) {
				Intent intent = new Intent(context, OrdersListActivity.class);
				context.startActivity(intent);
			}
			else {
				Intent intent = new Intent(context, MeterActivity.class);
				context.startActivity(intent);
			}

			((Activity) context).finish();
		}
	}
}
