/*
 * Maintains the order list a driver sees and polls the server for changes to it. After Start, a
 * background thread runs CheckUpdateOrderList and then sleeps for the taxi's alive timeout,
 * repeating until stopped. Each poll sends the last known position and passes the alive response
 * to AliveProviderListeners. When the driver may see orders, it reloads the list whenever the
 * server's order or news hash differs from the cached one. Reloads and AddOrdersToList notify
 * OrderListListeners and play a sound when orders newer than any seen before arrive. Per-order
 * distances are cached separately, and the display distance filter is persisted and broadcast to
 * filter listeners.
 */
package com.tms.smarttaxidriver.providers;

import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.tms.smarttaxidriver.R;
import com.tms.smarttaxidriver.controllers.TaxiController;
import com.tms.smarttaxidriver.data.AliveResponse;
import com.tms.smarttaxidriver.data.IDistanceMeter;
import com.tms.smarttaxidriver.data.OrderDistance;
import com.tms.smarttaxidriver.data.OrderIdentifier;
import com.tms.smarttaxidriver.data.OrderInfo;
import com.tms.smarttaxidriver.data.ResultMessage;
import com.tms.smarttaxidriver.network.ServerConnectionWrapper;
import com.tms.smarttaxidriver.utils.GlobalSettings;
import com.tms.smarttaxidriver.utils.Logger;
import com.tms.smarttaxidriver.utils.NewOrderSoundHelper;
import com.tms.smarttaxidriver.utils.OrdersNewsMessagesHelpers;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderListProvider {


    private IDistanceMeter distanceMeter;
    /**
     * Last order and news hashes received. Any mismatch with a new alive response forces a full
     * reload.
     */
    private String orderCache;
    private String newsCache;

    /**
     * Becomes true after the first reload from the server.
     */
    public boolean WasEverExecuted;
    private TaxiController taxi;
    private volatile Thread thread;
    private volatile boolean running;
    private OrderInfo[] orders;
    private ArrayList<OrderInfo> messages;
    /**
     * Key used for the driver's own company in ordersMaxIds and in isOrderExists lookups.
     */
    private final int MyCompanyId = -1;
    private List<OrderListListener> orderListListeners;
    private List<AliveProviderListener> aliveListeners;
    /**
     * Highest order id seen per origin company, with own-company orders kept under MyCompanyId.
     * hasNewOrders compares against it to decide whether a sound and notification are due.
     */
    private HashMap<Integer, Integer> ordersMaxIds = new HashMap<>();
    /**
     * Cached distance from the taxi to individual orders; saveDistanceToOrder keeps at most one
     * entry per identifier.
     */
    private List<OrderDistance> ordersDistance;
    private Integer maxMessageId;
    private String noOrdersMessage;
    /**
     * Counts consecutive failed order polls. At 3 or more, alive listeners are told of a network
     * error.
     */
    private int aliveErrorsCount;
    private int displayOrdersInDistance;

    private List<OrderListFilterListener> orderListFilterListeners;

    public void addOrderListFilterListener(OrderListFilterListener listener) {
        this.orderListFilterListeners.add(listener);
    }

    public void removeOrderListFilterListener(OrderListFilterListener listener) {
        this.orderListFilterListeners.remove(listener);
    }


    public void addOrderListListener(OrderListListener listener) {
        this.orderListListeners.add(listener);
    }

    public void addAliveListener(AliveProviderListener listener) {
        this.aliveListeners.add(listener);
    }

    public OrderListProvider(TaxiController taxi, IDistanceMeter distanceMeter) {
        orderListListeners = new ArrayList<>();
        aliveListeners = new ArrayList<>();
        ordersDistance = new ArrayList<>();
        orderListFilterListeners = new ArrayList<>();


        this.taxi = taxi;
        this.distanceMeter = distanceMeter;
        orderCache = "";
        newsCache = "";
        // Init only builds the polling thread and nothing runs until Start, so the fields below
        // are set before the first poll.
        Init();
        orders = new OrderInfo[0];
        messages = new ArrayList<>();
        // Both caches start with a placeholder, which is compared against the real server hashes
        // on the first poll.
        orderCache = "Hello world";
        newsCache = "Hello world";
        maxMessageId = -1;
        noOrdersMessage = taxi.Context.getString(R.string.loading_orders_list);
    }

    public String noOrdersMessage() {
        // Outside StatusId 1, the driver is asked to change status instead of being shown the
        // stored message.
        if (taxi.CurrentTaxi.StatusId != 1)
            return taxi.Context.getString(R.string.change_status_to_free);
        return noOrdersMessage;
    }

    public boolean isOrderExists(OrderIdentifier orderIdentifier, boolean forceMyCompanyIdCheck) {
        try {
            for (OrderInfo orderInfo : orders) {
                if (orderInfo.Identifier().OrderId == orderIdentifier.OrderId && orderInfo.Identifier().OriginCompanyId == orderIdentifier.OriginCompanyId)
                    return true;
            }

            // When the identifier uses MyCompanyId and the caller asks for it, a second pass also
            // accepts orders stored under the taxi's real company id. For example, an order with
            // company -1 and id 7 matches a stored order with the taxi's company and id 7. Any
            // exception counts as not found.
            if (orderIdentifier.OriginCompanyId == MyCompanyId && forceMyCompanyIdCheck == true) {
                int taxiCompanyId = SmartTaxiContext.getTaxi().CurrentTaxi.CompanyId;
                for (OrderInfo orderInfo : orders) {
                    if (orderInfo.Identifier().OrderId == orderIdentifier.OrderId && orderInfo.Identifier().OriginCompanyId == taxiCompanyId)
                        return true;
                }
            }


            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same match on order id and origin company, but against a given list and without the
     * own-company fallback.
     */
    public boolean isOrderExists(OrderIdentifier orderIdentifier, ArrayList<OrderInfo> orderList) {
        try {
            for (OrderInfo orderInfo : orderList) {
                if (orderInfo.Identifier().OrderId == orderIdentifier.OrderId) {
                    if (orderInfo.Identifier().OriginCompanyId == orderIdentifier.OriginCompanyId) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception ex) {
            return false;
        }

    }

    /**
     * Linear search that returns the position of the cached distance entry, or -1 when there is
     * none.
     */
    private Integer getDistanceOrderIndex(OrderIdentifier orderIdentifier) {
        Integer foundIndex = -1;
        try {
            for (Integer i = 0; i < ordersDistance.size(); i++) {
                OrderDistance od = ordersDistance.get(i);
                if (od.Id.OriginCompanyId == orderIdentifier.OriginCompanyId && od.Id.OrderId == orderIdentifier.OrderId) {
                    foundIndex = i;
                    break;
                }
            }
            return foundIndex;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public OrderDistance getDistanceToOrder(OrderIdentifier identifier) {
        try {
            Integer index = getDistanceOrderIndex(identifier);
            if (index > -1) {
                return ordersDistance.get(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void saveDistanceToOrder(OrderIdentifier identifier, Double distance, Location taxiLocation) {
        try {
            OrderDistance od = getDistanceToOrder(identifier);
            // Any existing entry is removed first, so the replacement appended at the end is the
            // only entry for this order.
            if (od != null)
                ordersDistance.remove(od);
            od = new OrderDistance();
            od.Id = identifier;
            od.Distance = distance;
            od.TaxiLocation = taxiLocation;
            ordersDistance.add(od);
        } catch (Exception e) {
            Logger.Write(e.toString());
        }
    }

    public OrderInfo[] getOrders() {
        // While canSeeOrders is false, callers get an empty array, but the stored list is kept.
        if (canSeeOrders() == true) {
            return orders;
        }

        return new OrderInfo[0];
    }

    public void Stop() {
        running = false;
    }

    public void Start() {
        if (running)
            return;
        running = true;
        // The thread's loop checks running on each cycle, so Stop ends it after the current sleep.
        // A new thread is built on every start, and one that a later start has replaced ends
        // then too.
        Init();
        thread.start();
    }

    public void setOrdering() {
        // Replaces the list with the helper's sorted result.
        orders = OrdersNewsMessagesHelpers.getInstance().getDataInCorrectSorting(orders);
    }

    public void RemoveOrderFromList(OrderIdentifier orderIdentifier) {
        List<OrderInfo> remainingOrders = new ArrayList<>();
        if (orders != null)
            for (OrderInfo orderInfo : orders) {
                // Keeps every order whose id or company differs from the one being removed. When
                // nothing is left, the empty-list message says all orders were processed.
                if (orderInfo.OrderId != orderIdentifier.OrderId || orderInfo.OriginCompanyId != orderIdentifier.OriginCompanyId) {
                    remainingOrders.add(orderInfo);
                }
            }
        orders = remainingOrders.toArray(new OrderInfo[remainingOrders.size()]);
        if (orders.length == 0)
            noOrdersMessage = taxi.Context.getString(R.string.all_orders_have_processed);
    }

    /**
     * Merges incoming orders into the list: orders not already present go first, then every
     * previously held order not among them. The list and its listeners are only touched when at
     * least one incoming order was new. The return value and the sound come from a second check
     * against the list before it is replaced. Exceptions are logged and give false.
     */
    public synchronized boolean AddOrdersToList(ArrayList<OrderInfo> listOrders) {
        try {
            boolean hasNew = false;
            ArrayList<OrderInfo> mergedOrders = new ArrayList<>();
            for (OrderInfo orderInfo : listOrders) {
                if (isOrderExists(orderInfo.Identifier(), false) == false) {
                    mergedOrders.add(orderInfo);
                    // Folds this order's id into ordersMaxIds as a reload does, so the reload
                    // that follows does not count it as new again.
                    hasNewOrders(new OrderInfo[]{orderInfo});
                    hasNew = true;
                }
            }
            if (orders != null) {
                for (OrderInfo orderInfo : orders) {

                    if (isOrderExists(orderInfo.Identifier(), mergedOrders) == false) {
                        mergedOrders.add(orderInfo);
                    }
                }
            }
            if (hasNew == true) {
                hasNew = false;
                for (OrderInfo o: listOrders){
                    if (isOrderExists(o.Identifier(), false) == false){
                        hasNew = true;
                    }
                }
                orders = mergedOrders.toArray(new OrderInfo[mergedOrders.size()]);
                for (OrderListListener listener : orderListListeners) {
                    listener.NewOrdersAvailable();
                }
                if (hasNew) {
                    // Forces the next poll's hash comparison to mismatch, unless the server hash
                    // equals this text, so the full list is reloaded from the server.
                    orderCache = "resetcache";
                    NewOrderSoundHelper.playSound();
                }
            }
            return hasNew;
        } catch (Exception ex) {
            Logger.Write(ex.toString());
        }
        return false;
    }

    private void Init() {

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running && thread == Thread.currentThread()) {

                    CheckUpdateOrderList();

                    Log.i("smartdriver", "OrderListProvider going sleep");

                    try {
                        // The sleep length is read from the taxi on every cycle, so a changed
                        // timeout applies from the next wait. An interrupt is logged and the loop
                        // carries on.
                        Thread.sleep(taxi.getSendAliveCommandTimeOut());
                    } catch (InterruptedException e) {
                        Logger.Write(e.toString());
                    }
                }
            }
        }, "OrderListProvider");
    }

    private void CheckUpdateOrderList() {
        try {
            Location location = distanceMeter.getLastKnowLocation();

            // With no known location, the server receives 0, 0.
            double lat = 0;
            double lng = 0;

            if (location != null) {
                lat = location.getLatitude();
                lng = location.getLongitude();
            }
            // When orders are hidden, only a plain alive call is made. Its failures are logged
            // without touching aliveErrorsCount.
            if (canSeeOrders() == false) {
                try {
                    AliveResponse result = ServerConnectionWrapper.getInstance().alive(lat, lng);
                    if (null != result) {
                        aliveResponseWorker(result);
                    }
                } catch (Exception ex) {
                    Logger.Write("Error occurred while get alive response in OrderListProvider. Ex: " + ex.toString());
                }
                return;
            }

            try {
                AliveResponse result = ServerConnectionWrapper.getInstance().aliveAndOrdersHash(lat, lng);
                // A null response returns early and leaves the error count and caches as they
                // were.
                if (result == null) {
                    return;
                }

                aliveResponseWorker(result);

                String orderHash = result.OrdersHash;
                String newsHash = result.NewsHash;

                // A change in either hash triggers the same full order fetch.
                if (orderHash.equals(orderCache) == false || newsHash.equals(newsCache) == false) {

                    ResultMessage resultMessage = new ResultMessage();

                    OrderInfo[] loadedOrders = ServerConnectionWrapper.getInstance().getOrders(resultMessage);

                    if (loadedOrders == null || loadedOrders.length==0) {
                        // Uses the server's text when it sends one, and otherwise the default
                        // all-processed message.
                        noOrdersMessage = TextUtils.isEmpty(resultMessage.text) ? taxi.Context.getString(R.string.all_orders_have_processed) : resultMessage.text;
                    } else {
                        noOrdersMessage = "";
                    }

                    // Must run before this.orders is replaced, because it compares the previous
                    // list with the loaded one.
                    Boolean isDeleted = checkDeletedOrders(loadedOrders);
                    orderCache = orderHash;
                    this.orders = loadedOrders;
                    newsCache = newsHash;

                    if (this.orders != null)
                        Log.i("OrderListProvider", "order count =  " + String.valueOf(this.orders.length));
                    WasEverExecuted = true;
                    // Runs after the list is replaced. It updates ordersMaxIds, so the same orders
                    // fetched again will not count as new.
                    Boolean newOrderReceived = hasNewOrders(loadedOrders);
                    if (newOrderReceived) {
                        Logger.Write("New order detected");
                        NewOrderSoundHelper.playSound();
                    }
                    // Each listener gets at most one call, and new orders take precedence over
                    // removals.
                    for (OrderListListener listener : orderListListeners) {
                        if (newOrderReceived) {
                            listener.NewOrdersAvailable();
                        }
                        else if (isDeleted) {
                            listener.SomeOrdersWereRemoved();
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.Write("Exception while checking order list\n Ex:" + ex.toString());
                // The error is first reported on the third consecutive failure. It is reported
                // again on every failure after that, until aliveResponseWorker resets the count.
                aliveErrorsCount++;
                if (aliveErrorsCount >= GlobalSettings.MaxNetworkErrors) {
                    for (AliveProviderListener aliveProviderListener : aliveListeners) {
                        aliveProviderListener.NetworkError();
                    }
                }
            }

        } catch (Exception ex) {
            Logger.Write("Error occurred into OrderListProvider. Ex: " + ex.toString());
        }
    }

    /**
     * Appends messages after the current orders. With 3 orders and 2 messages, the array grows to
     * 5 and the messages take indexes 3 and 4. A null list leaves the orders unchanged.
     */
    private void concatOrdersAndMessages(ArrayList<OrderInfo> messages) {

        if (messages == null)
            return;

        // increase orders size
        Integer orderSize = this.orders.length;
        Integer newSize = orderSize + messages.size();
        this.orders = Arrays.copyOf(this.orders, newSize);
        // put messages to orders
        for (Integer i = orderSize; i < newSize; i++) {
            this.orders[i] = messages.get(i - orderSize);
        }
    }

    private boolean checkDeletedOrders(OrderInfo[] newOrders) {
        if (newOrders == null) {
            return false;
        }
        // A single old order missing from the new array is enough to report a removal. A null new
        // array reports none.
        for (OrderInfo oldOrder : this.orders) {
            Boolean newOrderNotFound = true;
            for (OrderInfo newOrder : newOrders) {

                if (oldOrder.Identifier().Equals(newOrder.Identifier())) {
                    newOrderNotFound = false;
                    break;
                }
            }
            if (newOrderNotFound)
                return true;
        }
        return false;
    }

    /**
     * Folds the ids in newOrders into ordersMaxIds and compares the result with a snapshot taken
     * first. It returns true if a company key appeared or a company's maximum rose. Example: with
     * {5: 100}, orders of company 5 with ids 98 and 101 raise the entry to 101, so the result is
     * true; the same orders again give false. The first orders ever seen always give true.
     */
    private synchronized boolean hasNewOrders(OrderInfo[] newOrders) {
        if (newOrders == null)
            return false;
        //clone the hash map because we can not change it during the iteration
        HashMap<Integer, Integer> previousMaxIds = new HashMap<>(ordersMaxIds);
        for (OrderInfo order : newOrders) {
            // Own-company orders share the single MyCompanyId key instead of using their origin
            // company id.
            if (order.MyCompany == false) {
                if (ordersMaxIds.containsKey(order.OriginCompanyId)) {
                    if (ordersMaxIds.get(order.OriginCompanyId) < order.OrderId) {
                        ordersMaxIds.put(order.OriginCompanyId, order.OrderId);
                    }
                } else {
                    ordersMaxIds.put(order.OriginCompanyId, order.OrderId);
                }
            } else {
                if (ordersMaxIds.containsKey(MyCompanyId)) {
                    if (ordersMaxIds.get(MyCompanyId) < order.OrderId) {
                        ordersMaxIds.put(MyCompanyId, order.OrderId);
                    }
                } else {
                    ordersMaxIds.put(MyCompanyId, order.OrderId);
                }
            }
        }
        if (previousMaxIds.size() == 0 && ordersMaxIds.size() > 0) {
            return true;
        }
        for (Map.Entry<Integer, Integer> ordersEntry : ordersMaxIds.entrySet()) {
            if (!previousMaxIds.containsKey(ordersEntry.getKey()))
                return true;
            if (ordersEntry.getValue() > previousMaxIds.get(ordersEntry.getKey()))
                return true;
        }
        return false;
    }

    private boolean canSeeOrders() {
        // If any taxi data is missing, orders are shown. Otherwise they are shown only in StatusId
        // 1, with no next order, no alert state and no rescue alert participation.
        if (taxi == null || taxi.CurrentTaxi == null || taxi.getNextOrderNumber() == null) {
            return true;
        }
        if (taxi.CurrentTaxi.StatusId == 1 && taxi.getNextOrderNumber().Equals(OrderIdentifier.None())
                && taxi.IsInAlertState == false && taxi.ParticipateInResqueAlertId == 0) {
            return true;
        }
        return false;
    }

    private void aliveResponseWorker(AliveResponse result) {
        // Recovery is announced only if an error had been reported, which takes three or more
        // failures. Any response then resets the count.
        if (aliveErrorsCount >= GlobalSettings.MaxNetworkErrors) {
            for (AliveProviderListener aliveProviderListener : aliveListeners) {
                aliveProviderListener.NetworkErrorResolved();
            }
        }
        aliveErrorsCount = 0;
        if (result != null) {
            // Every non-null response is forwarded to all alive listeners as a system message.
            for (AliveProviderListener aliveProviderListener : aliveListeners) {
                aliveProviderListener.SystemMessageArrived(result);
            }
        }
    }

    public void setDistanceForShowOrders(int distance) {
        displayOrdersInDistance = distance;

        // The distance is stored in the shared preferences under showordersindistance, and then
        // every filter listener is told to reapply the filter.
        SharedPreferences.Editor editor = SmartTaxiContext.sharedPreferences.edit();
        editor.putInt("showordersindistance", displayOrdersInDistance);
        editor.apply();

        for (OrderListFilterListener orderListFilterListener : orderListFilterListeners) {
            orderListFilterListener.FilterApplied();
        }
    }

    public int getDistanceForShowOrders() {
        return displayOrdersInDistance;
    }
}
