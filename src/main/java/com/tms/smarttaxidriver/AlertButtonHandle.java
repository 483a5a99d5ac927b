/*
 * Opens AlertActivity from the given context and finishes that context, which must be an Activity
 * or the cast throws.
 */
package com.tms.smarttaxidriver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Button handle that starts AlertActivity and finishes the calling activity.
 */
public class AlertButtonHandle {

	private Context context;

	public AlertButtonHandle(Context context) {
		this.context = context;
	}
	
	public void handleAlert() {
		
		Intent i = new Intent(context, AlertActivity.class);

		context.startActivity(i);

		((Activity)context).finish();
	}
}
