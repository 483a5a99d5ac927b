/*
 * Routes incoming cloud message payloads by their sender topic. New-order broadcasts are parsed
 * into orders the driver may take and passed to the TaxiController. Global broadcasts are dropped,
 * and anything else is parsed as a private chat message. Private messages are stored in
 * MessagesListProvider and raised as a system notification when the app is uninitialized or in the
 * background. Each entry point catches and logs its own exceptions.
 */
package com.tms.smarttaxidriver.cloudMessages;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.tms.smarttaxidriver.PrivateMessagesActivity;
import com.tms.smarttaxidriver.R;
import com.tms.smarttaxidriver.SplashActivity;
import com.tms.smarttaxidriver.controllers.TaxiController;
import com.tms.smarttaxidriver.data.MessageNews;
import com.tms.smarttaxidriver.data.OrderAndCategory;
import com.tms.smarttaxidriver.data.OrderInfo;
import com.tms.smarttaxidriver.parsers.OrderParser;
import com.tms.smarttaxidriver.providers.MessagesListProvider;
import com.tms.smarttaxidriver.utils.GlobalSettings;
import com.tms.smarttaxidriver.utils.Helper;
import com.tms.smarttaxidriver.utils.Logger;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class NorificationHelper {

    public static void Notify(Context context, Bundle extras) {
        try
        {
            // While the app is not initialized, the topic comparison is skipped and every payload
            // is treated as a private message.
            if(!SmartTaxiContext.isAppInitialized()) {
                privateMessageReceived(context, extras);
                return;
            }

            // The "from" value must equal a full topic name including "/topics/". A missing value
            // throws on equals and ends in the catch.
            String group = extras.getString("from");

            String newOrdersGroup = CloudMessagesGroups.getInstance().getNewOrder().getFullGroupName();
            String globalMessagesGroup = CloudMessagesGroups.getInstance().getGlobal().getFullGroupName();

            if(group.equals(newOrdersGroup))
                newOrdersReceived(context, extras);
            else if(group.equals(globalMessagesGroup))
                return;
            else
                privateMessageReceived(context, extras); //Should be private message received
        }
        catch (Exception ex)
        {
            Logger.Write("Error occurred into Notify. Ex:" + ex.toString());
            Toast.makeText(SmartTaxiContext.appContext, "1", Toast.LENGTH_LONG).show();
        }
    }

    private static void newOrdersReceived(Context context, Bundle extras)
    {
        try
        {
            String title = extras.getString("title");
            String message = extras.getString("message");

            if(message == null)
                return;

            // The payload must split on "ok;" into exactly three parts. The first part is ignored,
            // the second holds ";"-separated orders and the third ";"-separated categories. For
            // example, "Xok;A;Bok;C" gives orders A and B and category C.
            String[] tokens = message.split("ok;");
            if(tokens == null || tokens.length != 3)
                return;

            String[] orderTokens = tokens[1].split(";");
            String[] categoryTokens = tokens[2].split(";");

            OrderParser parser = new OrderParser();
            ArrayList<OrderInfo> orders = new ArrayList<>();
            ArrayList<OrderAndCategory> orderAndCategories = new ArrayList<>();
            OrderAndCategory orderAndCategory;
            OrderInfo order;

            // Categories are parsed first because every order's visibility check needs the whole
            // category list. Tokens the parser returns as null are dropped.
            for(String categoryToken : categoryTokens)
            {
                orderAndCategory = parser.parseOrderAndCategories(categoryToken);
                if(orderAndCategory != null)
                    orderAndCategories.add(orderAndCategory);
            }

            for(String orderToken : orderTokens)
            {
                order = parser.parseOrderInfo(orderToken);

                if(order != null && canDriverSeeOrder(order, orderAndCategories))
                {
                    orders.add(order);
                }
            }

            if(orders.size() > 0)
                SmartTaxiContext.getTaxi().addOrdersToOrderList(orders);

        }
        catch (Exception ex)
        {
            Logger.Write(ex.toString());
        }
    }

    private static void privateMessageReceived(Context context, Bundle extras)
    {
        try
        {
            String title = extras.getString("title");
            String message = extras.getString("message");

            if(message == null)
                return;
            // A private payload must split into exactly two parts on "ok;"; the second part is a
            // "$"-separated record.
            String[] tokens = message.split("ok;");
            if(tokens == null || tokens.length != 2)
                return;
            String singleMessageTextForParsing = tokens[1];

            String[] messageTokens = singleMessageTextForParsing.split("\\$");
            OrderInfo orderInfo = new OrderInfo();
            MessageNews messageNews = new MessageNews();

            // Fields are read by position, so the record needs at least twelve. Indexes 0 to 2 are
            // id, title and content; 5 to 8 are driver id, created date-time, created date and
            // author; 11 holds the ticks. A shorter record or a non-numeric number throws and is
            // only logged.
            int i = 0;
            messageNews.Id = Integer.parseInt(messageTokens[i++]);
            messageNews.Title = messageTokens[i++];
            messageNews.Content = messageTokens[i++];
            i++; //SentDate
            i++; //StaffId
            messageNews.IsActive = true;
            messageNews.DeviceType = 2;
            messageNews.DriverId = Integer.parseInt(messageTokens[i++]);
            messageNews.CreatedDateTime = messageTokens[i++];
            messageNews.CreatedDate = messageTokens[i++];
            messageNews.AuthorName = messageTokens[i++];
            i++; //IsSystem
            messageNews.Incoming = false;
            i++; //ShowOnce
            messageNews.CreatedDateTimeAsTicks = Long.parseLong(messageTokens[i++]);

            orderInfo.NewsMessage = messageNews;
            // The message is stored before any notification decision, so it reaches the list
            // either way.
            MessagesListProvider.getInstance().add(orderInfo);

            // An uninitialized app is opened through SplashActivity. Otherwise a notification
            // opening PrivateMessagesActivity is raised only when the app is not in the
            // foreground.
            if(!SmartTaxiContext.isAppInitialized()) {
                sendNotification(context, messageNews.Content, title, new Intent(context, SplashActivity.class));
                return;
            }

            if (!Helper.isAppOnForeground(context))
                sendNotification(context, messageNews.Content, title, new Intent(context, PrivateMessagesActivity.class));
        }
        catch (Exception ex)
        {
            Logger.Write(ex.toString());
        }
    }

    /**
     * An order is visible when a category entry matches its OrderId and OriginCompanyId and has
     * the current taxi's CategoryId. The first such match decides through isOrderAlive, and no
     * match hides the order. A non-null CurrentTaxi is required.
     */
    private static boolean canDriverSeeOrder(OrderInfo order, ArrayList<OrderAndCategory> orderAndCategories)
    {
        TaxiController taxi = SmartTaxiContext.getTaxi();

        for(OrderAndCategory orderAndCategory : orderAndCategories)
        {
            if(orderAndCategory.OrderId == order.OrderId && orderAndCategory.OriginCompanyId == order.OriginCompanyId && orderAndCategory.CategoryId == taxi.CurrentTaxi.CategoryId)
            {
                return isOrderAlive(order);
            }
        }

        return false;
    }

    private static boolean isOrderAlive(OrderInfo order)
    {
        try
        {
            if(order.OrderDate == null)
                return true;

            // The current local time of day is placed on 1 January 1970 and compared with
            // OrderDate on that base. Now 10:05:00 against an OrderDate of 10:04:30 gives 30000
            // ms, which counts as alive when OrderAliveSeconds is at least 30. A later OrderDate
            // gives a negative difference and also counts as alive.
            Date currentTime = new Date();

            int hour = currentTime.getHours();
            int min = currentTime.getMinutes();
            int sec = currentTime.getSeconds();

            GregorianCalendar nowOnEpochDay = new GregorianCalendar(1970, 0, 1);
            nowOnEpochDay.set(1970, 0, 1, hour, min, sec);

            long timeDifMilis = (nowOnEpochDay.getTime()).getTime() - order.OrderDate.getTime();

            return timeDifMilis <= (GlobalSettings.OrderAliveSeconds * 1000) ? true : false;
        }
        catch (Exception ex)
        {
            return true;
        }
    }

    private static void sendNotification(Context context, String messageBody, String title, Intent intent) {
        // CLEAR_TOP brings an existing instance of the target activity forward, closing activities
        // above it, instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 and notification id 0 are used on every call, so each new notification
        // replaces the previous one. ONE_SHOT lets the pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder  = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher) //a resource for your custom small icon
                .setContentTitle(title) //the "title" value you sent in your notification
                .setContentText(messageBody) //ditto
                .setAutoCancel(true)  //dismisses the notification on click
                .setSound(defaultSoundUri)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setVibrate(new long[] { 1000, 1000 })
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, notificationBuilder.build());
    }
}
