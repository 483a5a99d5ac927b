/*
 * Saves the chosen language code under the "lang" key of the shared preferences off the UI thread,
 * then reports success or error in a short toast.
 */
package com.tms.smarttaxidriver.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.tms.smarttaxidriver.R;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

public class SetLanguagePreferenceTask extends AsyncTask<Void, Void, Void> {
	private String lang;
	private boolean success;
	private Context context;

	public SetLanguagePreferenceTask(Context context, String lang) {
		this.lang = lang;
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			SharedPreferences.Editor editor = SmartTaxiContext.sharedPreferences.edit();
			editor.putString("lang", lang);
			// commit writes synchronously and returns whether the write succeeded; an exception
			// leaves success false, so the error message is shown.
			success = editor.commit();
		} catch (Exception ex) {
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		String message;

		// The toast text depends only on the flag set in doInBackground.
		if (success)
			message = context.getString(R.string.language_changed_success);
		else
			message = context.getString(R.string.language_changed_error);

		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
