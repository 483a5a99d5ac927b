/*
 * Receives Firebase messaging callbacks; a new registration token only produces a debug log entry
 * under the TOKEN tag.
 */
package com.tms.smarttaxidriver.cloudMessages;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {

    }

    @Override
    public void onNewToken(String s)
    {
        Log.d("TOKEN", "New token received");
    }
}
