/*
 * Checks where the notification for a pushed private message leads. Before sign-in it opens the
 * splash screen. When signed in with only a launcher process listed, it opens the chat, and the
 * message is in the chat provider. It also opens the chat when only the app's own process is
 * listed, marked cached.
 */
package com.tms.smarttaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.tms.smarttaxidriver.data.OrderInfo;
import com.tms.smarttaxidriver.providers.MessagesListProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import stubs.DispatchServer.Message;

@RunWith(RobolectricTestRunner.class)
public class PushPrivateMessageTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void aPrivateMessagePushGoesToTheChatWithANotificationOpeningIt() throws Exception {
        run = new AppRun();
        run.startProviders();
        Message beforeStart = run.stands.dispatch.writeToDriver("driver1", "Смена начинается в 8:00");
        run.push(run.stands.dispatch.messagePush(beforeStart));
        assertEquals(SplashActivity.class.getName(), notificationOpens());

        run.signInToMap("1DRV101");
        ActivityManager activities = (ActivityManager) run.app.getSystemService(Context.ACTIVITY_SERVICE);
        // Listing only the launcher's process makes the app look backgrounded; the 2 is that
        // entry's process id.
        shadowOf(activities).setProcesses(Collections.singletonList(new RunningAppProcessInfo("com.android.launcher3", 2, null)));
        Message inBackground = run.stands.dispatch.writeToDriver("driver1", "Заберите пассажира у ЦУМа");
        run.push(run.stands.dispatch.messagePush(inBackground));
        assertEquals(PrivateMessagesActivity.class.getName(), notificationOpens());
        boolean inChat = false;
        // Scans the provider's messages for one whose id and text both match the pushed message.
        for (OrderInfo item : MessagesListProvider.getInstance().getMessages())
            inChat |= item.NewsMessage.Id == inBackground.id && item.NewsMessage.Content.equals(inBackground.text);
        assertTrue(inChat);

        // recent platforms list the app's own process only, with its importance
        RunningAppProcessInfo own = new RunningAppProcessInfo(run.app.getPackageName(), 1, null);
        own.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activities).setProcesses(Collections.singletonList(own));
        ((NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        run.push(run.stands.dispatch.messagePush(run.stands.dispatch.writeToDriver("driver1", "Позвоните диспетчеру")));
        assertEquals(PrivateMessagesActivity.class.getName(), notificationOpens());
    }

    /**
     * Returns the class that the content intent of notification 0 would start; it throws when no
     * notification 0 is showing.
     */
    private String notificationOpens() {
        Notification shown = shadowOf((NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        return shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName();
    }
}
