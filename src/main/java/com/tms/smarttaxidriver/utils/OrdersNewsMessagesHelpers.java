/*
 * Filters and orders the mixed OrderInfo array that holds orders, news and messages for display.
 * getJustOrders keeps orders, optionally limited by distance. getJustMessagesNews keeps the news
 * or messages of one type, split by whether their id is in the read list. That list is kept in
 * SharedPreferences under "readedmessagesnews" as a ';'-separated string, and
 * markNewsMessagesAsRead appends to it. Callers reach one lazily created instance through
 * getInstance.
 */
package com.tms.smarttaxidriver.utils;

import android.content.SharedPreferences;

import com.tms.smarttaxidriver.controllers.TaxiController;
import com.tms.smarttaxidriver.data.MessageNews;
import com.tms.smarttaxidriver.data.OrderInfo;
import com.tms.smarttaxidriver.data.OrderType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class OrdersNewsMessagesHelpers {

    private static OrdersNewsMessagesHelpers instance;

    public static OrdersNewsMessagesHelpers getInstance() {
        if (instance == null) {
            instance = new OrdersNewsMessagesHelpers();
        }
        return instance;
    }

    private OrdersNewsMessagesHelpers() {

    }

    /**
     * Expects a non-null array. The distance filter applies only when distance display is allowed,
     * there is no current order and the distance is above zero. Orders without coordinates are
     * always kept.
     */
    private List<OrderInfo> getJustOrders(OrderInfo[] items) {
        TaxiController taxi = SmartTaxiContext.getTaxi();
        boolean hasCurrentOrder = taxi.CurrentOrder != null;
        int distance = taxi.getDistanceForShowOrders();
        boolean displayByDistance = distance > 0;

        List<OrderInfo> result = new ArrayList<>();
        for (OrderInfo item : items) {
            if (item.getOrderType() != OrderType.Order) continue;

            // Если не разрешено отображать уведомления по расстоянию
            if (!taxi.IsDisplayDistanceToOrder || hasCurrentOrder || !displayByDistance) {
                result.add(item);
                // Иначе, если разрешено отображать уведомления по расстоянию
            } else if (item.hasCoordinates()) {
                if (Helper.getInstance().isOrderInDistance(item, distance))
                    result.add(item);
            } else {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Returns "" when nothing is stored or reading fails, so no item counts as read.
     */
    private String getReadMessagesNewsId() {
        try {
            return SmartTaxiContext.sharedPreferences.getString("readedmessagesnews", "");
        } catch (Exception e) {
            Logger.Write(e.toString());
            return "";
        }
    }

    private boolean isMessageNewsRead(String id) {
        try {
            // Tokens must match exactly: in "3;12", the id "1" is not found but "12" is.
            String[] readedMessagesNews = getReadMessagesNewsId().split(";");
            for (String item : readedMessagesNews) {
                if (item.equals(id)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Logger.Write(e.toString());
            return false;
        }
    }

    /**
     * Returns an empty list for a null array or on any exception. It sets NewsMessage.IsRead to
     * isRead on every kept item, which changes the OrderInfo objects the caller passed in.
     */
    public List<OrderInfo> getJustMessagesNews(OrderInfo[] items, OrderType orderType, boolean isRead) {
        try {

            List<OrderInfo> result = new ArrayList<>();

            if(items == null) return result;

            for (OrderInfo item : items) {

                if (item == null ||
                        item.getOrderType() == null ||
                        item.getOrderType() == OrderType.Order ||
                        item.getOrderType() != orderType)
                    continue;



                if (item.NewsMessage == null || !item.NewsMessage.canDisplay())
                    continue;

                boolean isItemRead = isMessageNewsRead(String.valueOf(item.NewsMessage.Id));

                // A read Message, not News, is dropped once canDisplayReadMessage finds it too
                // old.
                if (isRead && isItemRead && item.getOrderType() == OrderType.Message && !canDisplayReadMessage(item.NewsMessage))
                    continue;

                // Keeps an item only when its read state equals isRead. With true only read items
                // pass, and with false only unread ones.
                if (!((isRead && isItemRead) || !isRead && !isItemRead))
                    continue;

                item.NewsMessage.IsRead = isRead;
                result.add(item);

            }
            return result;
        } catch (Exception e) {
            Logger.Write(e.toString());
            return new ArrayList<>();
        }
    }

    /**
     * The result is unread news, then orders, then read news. Items of type Message never appear,
     * since none of the three lists keeps them. On an exception the input array is returned
     * unchanged.
     */
    public OrderInfo[] getDataInCorrectSorting(OrderInfo[] items) {

        try {
            List<OrderInfo> sortedData = new ArrayList<>();
            List<OrderInfo> news = getJustMessagesNews(items, OrderType.News, false);
            List<OrderInfo> orders = getJustOrders(items);
            List<OrderInfo> newsAlreadyRead = getJustMessagesNews(items, OrderType.News, true);

            sortedData.addAll(news);
            sortedData.addAll(orders);
            sortedData.addAll(newsAlreadyRead);

            OrderInfo[] result = new OrderInfo[sortedData.size()];
            sortedData.toArray(result);

            return result;
        } catch (Exception e) {
            Logger.Write(e.toString());
            return items;
        }
    }

    /**
     * Read messages are added before unread ones, but sortByDateMessages then reorders the whole
     * list by id. Because Collections.sort is stable, that first order survives only among equal
     * ids.
     */
    public List<OrderInfo> getMessagesInCorrectSorting(OrderInfo[] items) {
        try {
            List<OrderInfo> sortedData = new ArrayList<>();
            List<OrderInfo> messages = getJustMessagesNews(items, OrderType.Message, false);
            List<OrderInfo> messagesAlreadyRead = getJustMessagesNews(items, OrderType.Message, true);

            sortedData.addAll(messagesAlreadyRead);
            sortedData.addAll(messages);

            return sortByDateMessages(sortedData);
        } catch (Exception e) {
            Logger.Write(e.toString());
            return new ArrayList<>();
        }
    }

    /**
     * Sorts in place and returns the same list, ascending by NewsMessage.Id, not by CreatedDate.
     * Every item needs a non-null NewsMessage, which getJustMessagesNews ensures.
     */
    public List<OrderInfo> sortByDateMessages(List<OrderInfo> items) {
        Collections.sort(items, new Comparator() {
            @Override
            public int compare(Object e1, Object e2) {

                MessageNews m1 = ((OrderInfo) e1).NewsMessage;
                MessageNews m2 = ((OrderInfo) e2).NewsMessage;
                return m1.Id - m2.Id;
            }
        });
        return items;
    }




    /**
     * Appends without checking for duplicates: marking 7 twice on "3" stores "3;7;7", and the
     * membership check still works. Returns false only if the preferences throw.
     */
    public boolean markNewsMessagesAsRead(Integer id) {
        try {
            String readed = getReadMessagesNewsId();
            if (!readed.equals("")) {
                readed += ";";
            }
            readed += String.valueOf(id);
            SharedPreferences.Editor editor = SmartTaxiContext.sharedPreferences.edit();
            editor.putString("readedmessagesnews", readed);
            editor.apply();

            return true;
        } catch (Exception e) {
            Logger.Write(e.toString());
            return false;
        }
    }

    /**
     * CreatedDate must be in dd.MM.yyyy form. The gap from that date's midnight to now is cut to
     * whole days and made positive, so 10.5 days ago gives 10. The message is hidden when
     * DontDisplayReadMessageAfterNDays is 10 or less. A date that fails to parse keeps the message
     * visible.
     */
    private boolean canDisplayReadMessage(MessageNews m) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        boolean canDisplay = true;

        try {
            Date messageDate = dateFormat.parse(m.CreatedDate);
            long now = Calendar.getInstance().getTimeInMillis();
            long diffTime = messageDate.getTime() - now;
            long diffDays = Math.abs(diffTime / (1000 * 60 * 60 * 24));
            canDisplay = diffDays < GlobalSettings.DontDisplayReadMessageAfterNDays;
        } catch (ParseException e) {
            Logger.Write(e.toString());
        }

        return canDisplay;
    }

}
