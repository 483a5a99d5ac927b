/*
 * Sends the driver's choice about accepting mobile orders through the taxi controller in the
 * background, then reports the outcome in a long toast.
 */
package com.tms.smarttaxidriver.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.tms.smarttaxidriver.R;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

public class SetMobilesOrdersPreferenceTask  extends AsyncTask<Void, Void, Void> {
	private boolean allowMobileOrders;
	private boolean success;
	private Context context;

	public SetMobilesOrdersPreferenceTask(Context context, boolean isChecked) {
		this.allowMobileOrders = isChecked;
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// If the call throws, success keeps its default of false and the error message is
			// shown.
			success = SmartTaxiContext.getTaxi().setAllowMobileOrders(allowMobileOrders);
		} catch (Exception ex) {}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		String message = success ? context.getString(R.string.take_mobile_orders_changed_success)
				: context.getString(R.string.take_mobile_orders_changed_error);

		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
