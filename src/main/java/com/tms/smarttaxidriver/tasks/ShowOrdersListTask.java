/*
 * Its only step returns null, so running it has no effect.
 */
package com.tms.smarttaxidriver.tasks;

import android.os.AsyncTask;

public class ShowOrdersListTask extends AsyncTask<Void, Void, Void> {
	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}
}
