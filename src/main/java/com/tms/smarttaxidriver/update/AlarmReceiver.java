/*
 * Runs registered tasks on a repeating wall-clock alarm, keyed by a string. setAlarm stores the
 * Runnable in a static map and schedules a broadcast that carries the key. onReceive looks the key
 * up and runs the task on a new thread. cancelAlarm rebuilds a matching PendingIntent, cancels it
 * and drops the task.
 */
package com.tms.smarttaxidriver.update;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class AlarmReceiver extends BroadcastReceiver {
	public static final String TAG = "smarttaxiupdate";
	
	/**
	 * Static, so every receiver instance sees the same tasks; if the process restarts, the map is
	 * empty and later broadcasts do nothing.
	 */
	static private Map<String, Runnable> payloads = new HashMap<String, Runnable>();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String key = intent.getExtras().getString(TAG);
		if (payloads.containsKey(key))
		{
			// The task runs on its own thread so long work stays out of onReceive.
			Thread th = new Thread(payloads.get(key));
			th.start();
		}
	}

	public void setAlarm(Context context, Runnable payload, int intervalMillis, String key) {
		payloads.put(key, payload);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, AlarmReceiver.class);
		// The key is also the action: PendingIntent matching ignores extras, so this keeps each
		// key's alarm separate and lets cancelAlarm find it.
		i.setAction(key);
		i.putExtra(TAG, key);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
		// The first trigger time is now, so the task runs almost at once and then every
		// intervalMillis.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), intervalMillis, pi);
	}

	public void cancelAlarm(Context context, String key) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra(TAG, key);
		intent.setAction(key);
		payloads.remove(key);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}
}
