/*
 * Hands the extras of each received cloud message broadcast to NorificationHelper.Notify. A
 * partial wake lock is held during the call so the CPU keeps running until it finishes.
 */
package com.tms.smarttaxidriver.cloudMessages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.tms.smarttaxidriver.utils.Logger;

public class CloudMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        try
        {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
            // The lock is taken without a timeout and released only after Notify returns.
            wakeLock.acquire();


            Bundle extras = intent.getExtras();

            // Any exception in this block ends in the catch below, which logs it.
            String deviceRegId = FirebaseInstanceId.getInstance().getId();

            NorificationHelper.Notify(context, extras);

            wakeLock.release();
        }
        catch (Exception ex){
            Logger.Write("Error occurred while handling a cloud message. Ex: " + ex.toString());
        }
    }

}
