/*
 * Takes Integer values but neither stores nor reads them, and both steps do nothing, so running it
 * has no visible effect.
 */
package com.tms.smarttaxidriver.tasks;

import android.content.Context;
import android.os.AsyncTask;

public class SetupTimeDeliveryOfCarTask extends AsyncTask<Integer, Void, Void> {
	public SetupTimeDeliveryOfCarTask(Context context) {
	}

	@Override
	protected void onPostExecute(Void result) {
	}

	@Override
	protected Void doInBackground(Integer... values) {
		return null;
	}
}
