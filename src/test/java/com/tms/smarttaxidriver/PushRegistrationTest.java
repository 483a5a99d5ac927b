package com.tms.smarttaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import com.tms.smarttaxidriver.cloudMessages.RegistrationIntentService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Push registration on a device with Play services. Google's servers can't be had: the test
 * answers Firebase's token requests to Play services as they would, with a token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesShadow.class)
public class PushRegistrationTest {
    private AppRun run;
    private int broadcastsSeen;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void theMapRegistersThePushTokenWithTheServerAndSubscribesTheCompanyTopics() throws Exception {
        run = new AppRun();
        run.startProviders();
        installPlayServices();
        run.signInToMap("1DRV101");
        Intent started = shadowOf(run.app).getNextStartedService();
        while (started != null && !started.getComponent().getClassName().equals(RegistrationIntentService.class.getName()))
            started = shadowOf(run.app).getNextStartedService();
        assertNotNull("the map started no push registration", started);
        RegistrationIntentService service = Robolectric.buildService(RegistrationIntentService.class, started).create().startCommand(0, 1).get();
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        // the token is asked for, not yet had nor sent
        assertFalse(PreferenceManager.getDefaultSharedPreferences(run.app).getBoolean("sentTokenToServer", false));

        List<String> topics = new ArrayList<>();
        run.until(() -> answerPlayServicesRequests("token-of-board-101", topics) == 2, 60000);
        assertEquals("token-of-board-101", run.stands.dispatch.lastCommand("driver1", "cloudmsgtoken")[0]);
        assertEquals(Arrays.asList("/topics/taxi1_global", "/topics/taxi1_neworder"), topics);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(run.app).getBoolean("sentTokenToServer", false));
    }

    /** Play services as installed on a device, allowed to send the app its cloud messages. */
    private void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionCode = 11000000;
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.requestedPermissions = new String[]{"com.google.android.c2dm.permission.SEND"};
        gms.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(run.app.getPackageManager()).installPackage(gms);
    }

    /**
     * Answers Firebase's new requests to Play services (the token, subscriptions to topics) with
     * the token, as Play services do once Google's servers gave it; returns how many topics were
     * asked for so far.
     */
    private int answerPlayServicesRequests(String token, List<String> topics) {
        List<Intent> broadcasts = shadowOf(run.app).getBroadcastIntents();
        for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++) {
            Intent request = broadcasts.get(broadcastsSeen);
            if (!"com.google.iid.TOKEN_REQUEST".equals(request.getAction()))
                continue;
            if (request.hasExtra("gcm.topic"))
                topics.add(request.getStringExtra("gcm.topic"));
            Intent reply = new Intent("com.google.android.c2dm.intent.REGISTRATION");
            reply.putExtra("registration_id", request.getStringExtra("kid") + token);
            Message message = Message.obtain();
            message.obj = reply;
            try {
                ((Messenger) request.getParcelableExtra("google.messenger")).send(message);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return topics.size();
    }
}
