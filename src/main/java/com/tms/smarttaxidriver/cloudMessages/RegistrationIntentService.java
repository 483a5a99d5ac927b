/*
 * Runs on the IntentService worker thread to fetch the Firebase instance token, send it to the
 * SmartTaxi server and subscribe the device to every topic group. The token request is
 * asynchronous and onSuccess runs later: the preference flag turns true only there, once the token
 * is sent, while the "registrationComplete" local broadcast is issued before the token is sent or
 * any topic is subscribed.
 */
package com.tms.smarttaxidriver.cloudMessages;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tms.smarttaxidriver.network.ServerConnectionWrapper;
import com.tms.smarttaxidriver.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.d(TAG, "Here");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            String newToken = instanceIdResult.getToken();
                            sendRegistrationToSmartTaxiServer(newToken);
                            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
                            try {
                                subscribeTopics(newToken);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });

            // The token is not sent yet when the listener is attached; onSuccess records it.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
        catch (Exception e)
        {
            Log.d(TAG, e.getMessage());
            Logger.Write("Failed to complete token refresh. Ex: " + e);
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();

        }

        // Notify UI that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        // Receivers registered for "registrationComplete" through LocalBroadcastManager get this
        // whether or not the catch ran.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void sendRegistrationToSmartTaxiServer(String token) {
        ServerConnectionWrapper.getInstance().sendDriverCloudMessageToken(token);
    }

    private void subscribeTopics(String token) throws IOException {
        FirebaseMessaging pubSub = FirebaseMessaging.getInstance();
        // CloudMessagesGroups.init must already have run, since getAll otherwise holds null
        // groups. Each group is subscribed by its full "/topics/" name.
        ArrayList<CloudMessageGroupItem> groups = CloudMessagesGroups.getInstance().getAll();

        for(CloudMessageGroupItem group : groups)
            pubSub.subscribeToTopic(group.getFullGroupName());
    }
}
