/*
 * The centre of the driver app. It holds the session with the dispatch server (the settings of the
 * login reply, the driver, the current and next order, the trip's meter and fare) and joins the
 * parts that do the work: the connection wrappers, the order list and message providers, the retry
 * queue, the trip persister, the distance meters and the senders. Alive replies from the order
 * list provider carry orders set or cancelled by the operator and alerts of other drivers; they
 * are handed to the registered listeners on the main thread. Times are elapsedRealtime
 * milliseconds, as Helper.getSecondsSince reads them.
 */
package com.tms.smarttaxidriver.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.tms.smarttaxidriver.R;
import com.tms.smarttaxidriver.cloudMessages.CloudMessagesGroups;
import com.tms.smarttaxidriver.data.AliveResponse;
import com.tms.smarttaxidriver.data.AuthResult;
import com.tms.smarttaxidriver.data.BadOrderConfirmationStatus;
import com.tms.smarttaxidriver.data.CommonCommandModel;
import com.tms.smarttaxidriver.data.CompetitorApp;
import com.tms.smarttaxidriver.data.FaresMapRegion;
import com.tms.smarttaxidriver.data.FinishedOrderInfo;
import com.tms.smarttaxidriver.data.LoginResponse;
import com.tms.smarttaxidriver.data.MutableDouble;
import com.tms.smarttaxidriver.data.OrderDistance;
import com.tms.smarttaxidriver.data.OrderIdentifier;
import com.tms.smarttaxidriver.data.OrderInfo;
import com.tms.smarttaxidriver.data.OrderState;
import com.tms.smarttaxidriver.data.OrdersResponse;
import com.tms.smarttaxidriver.data.Rate;
import com.tms.smarttaxidriver.data.ResultMessage;
import com.tms.smarttaxidriver.data.StopInfo;
import com.tms.smarttaxidriver.data.Taxi;
import com.tms.smarttaxidriver.data.TaxiStatus;
import com.tms.smarttaxidriver.data.TripCost;
import com.tms.smarttaxidriver.data.TripInfo;
import com.tms.smarttaxidriver.data.WaitingInfo;
import com.tms.smarttaxidriver.meters.DistanceMeter;
import com.tms.smarttaxidriver.meters.DistanceMeterV2;
import com.tms.smarttaxidriver.network.ServerConnectionWrapper;
import com.tms.smarttaxidriver.network.SmartFrameConnectionWrapper;
import com.tms.smarttaxidriver.network.TaxiConnection;
import com.tms.smarttaxidriver.persister.TaxiTrackPersist;
import com.tms.smarttaxidriver.providers.AliveProviderListener;
import com.tms.smarttaxidriver.providers.MessagesListProvider;
import com.tms.smarttaxidriver.providers.OrderListFilterListener;
import com.tms.smarttaxidriver.providers.OrderListListener;
import com.tms.smarttaxidriver.providers.OrderListProvider;
import com.tms.smarttaxidriver.providers.TripCostProvider;
import com.tms.smarttaxidriver.senders.AlertHelper;
import com.tms.smarttaxidriver.senders.BadOrderHelper;
import com.tms.smarttaxidriver.senders.CommandSender;
import com.tms.smarttaxidriver.senders.FinishOrderHelper;
import com.tms.smarttaxidriver.senders.OnBoardHelper;
import com.tms.smarttaxidriver.senders.OnPlaceHelper;
import com.tms.smarttaxidriver.tasks.IOnPlaceCommandResultListener;
import com.tms.smarttaxidriver.utils.GlobalSettings;
import com.tms.smarttaxidriver.utils.Helper;
import com.tms.smarttaxidriver.utils.LazyKicker;
import com.tms.smarttaxidriver.utils.Logger;
import com.tms.smarttaxidriver.utils.OfflineData.OfflineMapHelper;
import com.tms.smarttaxidriver.utils.OfflineData.OfflineRoutingHelper;
import com.tms.smarttaxidriver.utils.OrdersNewsMessagesHelpers;
import com.tms.smarttaxidriver.utils.RateHelper;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;
import com.tms.smarttaxidriver.utils.ThreadHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registers itself with its own OrderListProvider as both order-list listener and alive listener.
 * Provider callbacks therefore arrive here, and the controller passes them on to the screens'
 * OrdersListener and AlertListener objects.
 */
public class TaxiController implements AliveProviderListener, OrderListListener {

    /**
     * Set by the constructor, so it points to the controller built last. Code without a reference
     * of its own reaches the controller through it.
     */
    public static TaxiController Instance;

    /**
     * Used for the package manager when competitor apps are checked and for string resources when
     * the status list is built.
     */
    public volatile Context Context;
    /**
     * The interval is given in seconds by GlobalSettings and turned into milliseconds; for example
     * 30 becomes 30000. The kicker gets its connection only in connect.
     */
    public LazyKicker lazyKicker;

    /**
     * Built anew from the login reply on each successful connect; null until the first one.
     */
    public volatile Taxi CurrentTaxi;
    public volatile OrderInfo CurrentOrder;
    /**
     * Starts as Disconnected, and syncOrdersIfChanged ignores alive replies in that state.
     * restoreTrip sets the first real state during connect.
     */
    public volatile OrderState TaxiState = OrderState.Disconnected;

    // Settings of the login reply
    public String NationalCurrency = "";
    public boolean IsUseRadiusCheck;
    public double CurrentOrderRadius;
    public double NextOrderRadius;
    public double MarkOrdersNear;
    public boolean IsDisplayDistanceToOrder;
    public boolean IsNeedDrawWayToClient;
    public String RoadServiceUrl;
    public String MapsUrl;
    public boolean UseYandexMaps;
    public String OfflineMapName = "";
    public String OfflineRoutingName = "";
    public int FreeWaitingTime;
    public boolean IsUseFreeWaitingTime;
    public boolean ShouldSetupTimeDeliveryOfCar;
    public ArrayList<String> TimeDeliveryOfCarVariants = new ArrayList<>();
    public boolean DisplayAuthorNameInMessage;
    public String DriverManual = "";

    /**
     * Set by alarm() or taken from the login reply.
     */
    public volatile boolean IsInAlertState;
    /**
     * A value of 0 means the driver is not taking part in a rescue. It is cleared by resque once
     * the server no longer reports the alert.
     */
    public volatile int ParticipateInResqueAlertId;
    public String ParticipateInResqueAlertBoardNumber;

    /**
     * The highest fare-map surcharge found so far on this trip; 0 until a region with a surcharge
     * is entered. resetTrip and onBoard set it back to 0.
     */
    public double CurrentFare;
    /**
     * The result of the last finishOrder, kept after orderDone has moved on to the next order.
     */
    public FinishedOrderInfo JustNowFinishedOrderInfo;
    /**
     * The elapsedRealtime value of the arrival at the pickup; 0 means no arrival yet. restoreTrip
     * uses it to work out the state to return to after a bad-order report.
     */
    public long onPlaceTimeExec;

    /**
     * A second order taken while the current one runs. orderDone promotes it to the current order.
     */
    private volatile OrderInfo nextOrder;
    /**
     * Kept so exitFromApp can log out with the same connection that connect set up.
     */
    private TaxiConnection connection;
    /**
     * Drives the trip distance, the order list provider and the trip persister. The V2 meter below
     * is only started, paused and handed out.
     */
    private final DistanceMeter distanceMeter;
    private final DistanceMeterV2 distanceMeterV2;
    private final OrderListProvider orderListProvider;
    private final TaxiTrackPersist taxiTrackPersist;
    /**
     * Bound to the main looper, so every posted Runnable runs on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lists let dispatch iterate on the main thread while other threads add or
     * remove listeners. Each iteration walks a snapshot of the list.
     */
    private final List<OrdersListener> ordersListeners = new CopyOnWriteArrayList<>();
    private final List<AlertListener> alertListeners = new CopyOnWriteArrayList<>();

    /**
     * Makes sure the providers and meters are started only on the first successful connect. Later
     * connects reuse them.
     */
    private boolean sessionStarted;
    /**
     * Seconds taken from the login reply. A value of 0 or less makes getSendAliveCommandTimeOut
     * fall back to the default in GlobalSettings.
     */
    private int sendAliveWhenFree;
    private int sendAliveWhenNotFree;
    private int drawWayToClientEveryNSeconds;
    private String driverManualVersion = "";
    /**
     * Rates keyed by an int. It stays null when no rates have been loaded, and
     * getRateForCurrentOrder then returns null.
     */
    private SparseArray<Rate> rates;
    /**
     * Starts empty. If fetching the rates or the fares map throws, it keeps its previous value.
     */
    private List<FaresMapRegion> faresMap = new ArrayList<>();
    /**
     * Built on the first call to getStatuses.
     */
    private TaxiStatus[] statuses;

    /**
     * True for an order taken from the street. fromSystem negates it, and the tariff lookups use
     * the result.
     */
    private boolean streetOrder;
    /**
     * The state to go back to if the server tells the driver to keep working on a reported bad
     * order.
     */
    private OrderState stateBeforeBadOrder;
    /**
     * The order just finished: the server may report it until its finish command arrives.
     */
    private OrderIdentifier finishedOrder;
    /**
     * The id of the last alert from another driver seen in an alive reply; 0 means none.
     */
    private int lastAlertId;

    /**
     * Trip times are elapsedRealtime values with 0 meaning not set. stopsDuration and
     * paidWaitingSecondsOnPlace hold seconds instead.
     */
    private long takeOrderTime;
    private long boardingTime;
    private long timeDeliveryOfCarSelected;
    private long paidWaitingSecondsOnPlace;
    private long stopsCount;
    private long stopsDuration;
    private long stopStart;
    private boolean stopped;
    private String fareRegionName;

    public TaxiController(Context context) {
        // Set first, so the parts created below can already reach the controller through Instance.
        Instance = this;
        Context = context;
        lazyKicker = new LazyKicker(GlobalSettings.SendMessagesIntervalSeconds * 1000);
        distanceMeter = new DistanceMeter();
        distanceMeterV2 = new DistanceMeterV2();
        // The provider shares this controller's distance meter. The two registrations that follow
        // route both list changes and alive replies back here.
        orderListProvider = new OrderListProvider(this, distanceMeter);
        orderListProvider.addOrderListListener(this);
        orderListProvider.addAliveListener(this);
        // The persister reads the distance meter and this controller when it saves the trip.
        taxiTrackPersist = new TaxiTrackPersist(distanceMeter, this);
    }

    //#region Life cycle and connection

    public AuthResult authByToken(String token) {
        // Delegates to the frame connection wrapper; no state of the controller changes.
        return SmartFrameConnectionWrapper.getInstance().getAuthInfoByToken(token);
    }

    /**
     * Logs in with the saved credentials, takes the settings of the login reply and starts the
     * session's parts once. On failure the server's text goes into msg.
     */
    public boolean connect(ResultMessage msg) {
        // SmartTaxiContext.sharedPreferences must already be set, or this call fails.
        SharedPreferences preferences = SmartTaxiContext.sharedPreferences;
        TaxiConnection taxiConnection = new TaxiConnection();
        taxiConnection.Host = preferences.getString(GlobalSettings.HostKeyName, "");
        // Both ports get the saved port; it is 0 when nothing has been saved.
        taxiConnection.Port = taxiConnection.OriginPort = preferences.getInt(GlobalSettings.PortKeyName, 0);
        taxiConnection.Login = preferences.getString(GlobalSettings.LoginKeyName, "");
        taxiConnection.Password = preferences.getString(GlobalSettings.PasswordKeyName, "");
        taxiConnection.GatewayPort = preferences.getString(GlobalSettings.GatewayUrlKeyName, "");
        // The same TaxiConnection goes to the server wrapper and the lazy kicker and is also kept
        // here. All of them then share one connection, and exitFromApp logs out through it.
        ServerConnectionWrapper.setTaxiConnection(taxiConnection);
        lazyKicker.setConnection(taxiConnection);
        connection = taxiConnection;

        ServerConnectionWrapper server = ServerConnectionWrapper.getInstance();
        LoginResponse lr = server.connect();
        // On failure, only the connection has been replaced. The taxi, the settings and the orders
        // of an earlier session stay as they were.
        if (!lr.Success) {
            msg.text = lr.Message;
            return false;
        }

        Taxi taxi = new Taxi();
        taxi.StatusId = lr.StatusId;
        taxi.CompanyId = lr.CompanyId;
        taxi.DriverId = lr.DriverId;
        taxi.CategoryId = lr.CategoryId;
        taxi.CategoryWeight = lr.CategoryWeight;
        taxi.CompanyName = lr.CompanyName;
        taxi.BoardNumber = lr.BoardNumber;
        taxi.DriverName = lr.DriverName;
        taxi.MasterCategoryId = lr.MasterCategoryId;
        CurrentTaxi = taxi;

        // A missing currency becomes an empty string, so callers can print it without a null
        // check.
        NationalCurrency = lr.NationalCurrency == null ? "" : lr.NationalCurrency;
        IsUseRadiusCheck = lr.IsUseRadiusCheck;
        CurrentOrderRadius = lr.CurrentOrderRadius;
        NextOrderRadius = lr.NextOrderRadius;
        MarkOrdersNear = lr.MarkOrdersNear;
        IsDisplayDistanceToOrder = lr.IsDisplayDistanceToOrder;
        IsNeedDrawWayToClient = lr.IsNeedDrawWayToClient;
        drawWayToClientEveryNSeconds = lr.DrawWayToClientEveryNSeconds;
        RoadServiceUrl = lr.RoadServiceUrl;
        MapsUrl = lr.MapsUrl;
        UseYandexMaps = lr.UseYandexMaps;
        OfflineMapName = lr.OfflineMapName;
        OfflineRoutingName = lr.OfflineRoutingName;
        FreeWaitingTime = lr.FreeWaitingTime;
        IsUseFreeWaitingTime = lr.IsUseFreeTimeWaiting;
        ShouldSetupTimeDeliveryOfCar = lr.ShouldSetupTimeDeliveryOfCar;
        TimeDeliveryOfCarVariants = lr.TimeDeliveryOfCarVariants;
        DisplayAuthorNameInMessage = lr.DisplayAuthorNameInMessage;
        sendAliveWhenFree = lr.SendAliveMessageWhenDriverIsFree;
        sendAliveWhenNotFree = lr.SendAliveMessageWhenDriverIsNotFree;
        IsInAlertState = lr.IsInAlertState;
        ParticipateInResqueAlertId = lr.ParticipateInResqueAlertId;
        ParticipateInResqueAlertBoardNumber = lr.ParticipateInResqueAlertBoardNumber;
        // Seeded with the rescue alert id. If an alive reply carries that same id,
        // SystemMessageArrived reports it with UpdateAlertInfo instead of AlertReceived.
        lastAlertId = lr.ParticipateInResqueAlertId;

        CloudMessagesGroups.getInstance().init(lr.CloudMessagesGroupPrefix);

        // Rates and fares share one try block. If getRates throws, the fares map is not fetched
        // either, yet the login still counts as a success.
        try {
            rates = server.getRates();
            faresMap = server.getFaresMap();
        } catch (Exception ex) {
            Logger.Write(ex.toString());
        }

        // The manual is downloaded only when the login version differs from the saved one; for
        // example, saved "3" and login "4" triggers a download. The saved version changes only in
        // canDisplayDriverManual.
        driverManualVersion = lr.DriverManualVersion == null ? "" : lr.DriverManualVersion;
        if (!driverManualVersion.equals(preferences.getString(GlobalSettings.DriverManualVersionKeyName, "")))
            DriverManual = server.getDriverManual();

        // Holds the same lock as takeOrder and syncOrdersIfChanged, so an alive reply cannot swap
        // the orders while the trip is being restored.
        synchronized (this) {
            CurrentOrder = null;
            nextOrder = null;
            int orderStatus = 0;
            // Without open orders no sync call is made, and orderStatus stays 0.
            if (lr.HasOpenOrders) {
                OrdersResponse myOrders = server.syncOrders();
                if (myOrders.Success) {
                    CurrentOrder = withDate(myOrders.CurrentOrder);
                    nextOrder = withDate(myOrders.NextOrder);
                    orderStatus = myOrders.CurrentOrderStatus;
                }
            }
            // Always runs, even when the sync fails. CurrentOrder is then null and the state
            // becomes Free.
            restoreTrip(preferences, orderStatus);
        }

        sendInstalledCompetitorsApps(lr.CompetitorsApps, preferences);

        // The providers and meters are shared by every session and are started only once.
        if (!sessionStarted) {
            sessionStarted = true;
            orderListProvider.Start();
            MessagesListProvider.getInstance().start();
            distanceMeter.start();
            distanceMeterV2.start();
        }
        // startOrder is not called for a restored order, so the persister is started here.
        if (CurrentOrder != null)
            taxiTrackPersist.Start();
        return true;
    }

    /**
     * Takes the trip saved by TaxiTrackPersist back when the server still holds that order. The
     * server's order status is the position of the order's state in OrderState.
     */
    private void restoreTrip(SharedPreferences preferences, int orderStatus) {
        // Cleared first, so values from a previous session do not carry over to an order that does
        // not match the saved one.
        resetTrip();
        OrderInfo order = CurrentOrder;
        // The saved trip is used only when both the order id and its origin company match the
        // current order.
        if (order != null
                && preferences.getInt(GlobalSettings.LastOrderIdKeyName, 0) == order.OrderId
                && preferences.getInt(GlobalSettings.LastOrderCompanyIdKeyName, 0) == order.OriginCompanyId) {
            distanceMeter.setDistance(preferences.getFloat(GlobalSettings.LastDistanceKeyName, 0));
            stopsCount = preferences.getLong(GlobalSettings.LastStopsCountKeyName, 0);
            stopsDuration = preferences.getLong(GlobalSettings.LastStopsDurationSecondsKeyName, 0);
            boardingTime = preferences.getLong(GlobalSettings.LastBoardingSecondsKeyName, 0);
            takeOrderTime = preferences.getLong(GlobalSettings.LastTakeOrderSecondsKeyName, 0);
            onPlaceTimeExec = preferences.getLong(GlobalSettings.LastOnPlaceExec, 0);
            timeDeliveryOfCarSelected = preferences.getLong(GlobalSettings.LastTimeDeliveryOfCarSelectedSecondsKeyName, 0);
        }
        // With no order the state is Free. A status between Free's position and the last
        // OrderState is used as it stands; 0, values at or below Free, and values past the end
        // fall back to GoingToClient.
        if (order == null)
            TaxiState = OrderState.Free;
        else if (orderStatus > OrderState.Free.ordinal() && orderStatus < OrderState.values().length)
            TaxiState = OrderState.values()[orderStatus];
        else
            TaxiState = OrderState.GoingToClient;
        // No saved earlier state is read here, so it is inferred: with a recorded arrival at the
        // pickup it is OnPlaceWaitingForClient, otherwise GoingToClient.
        if (TaxiState == OrderState.BadOrderWaitingConfirmation)
            stateBeforeBadOrder = onPlaceTimeExec > 0 ? OrderState.OnPlaceWaitingForClient : OrderState.GoingToClient;
    }

    /**
     * Reports the competitor apps of the login reply that are installed here, when they differ
     * from the last report.
     */
    private void sendInstalledCompetitorsApps(ArrayList<CompetitorApp> apps, SharedPreferences preferences) {
        // Collects the ids of the listed apps whose packages are installed on the device.
        ArrayList<Integer> installed = new ArrayList<>();
        for (CompetitorApp app : apps) {
            if (Helper.getInstance().isPackageInstalled(app.AppName, Context.getPackageManager()))
                installed.add(app.Id);
        }
        // The ids are joined with "$"; for example, ids 3 and 7 become "3$7". A report is sent
        // only when at least one app is installed and the joined text differs from the saved one.
        // After sending, the saved text is replaced.
        String report = TextUtils.join("$", installed);
        if (!installed.isEmpty() && !report.equals(preferences.getString(GlobalSettings.InstalledCompetitorsApps, ""))) {
            ServerConnectionWrapper.getInstance().sendInstalledCompetitorsApps(installed);
            preferences.edit().putString(GlobalSettings.InstalledCompetitorsApps, report).apply();
        }
    }

    /**
     * Stops the providers and the persister and pauses both meters. The orders and the trip values
     * are left as they are.
     */
    public void dispose() {
        orderListProvider.Stop();
        MessagesListProvider.getInstance().stop();
        taxiTrackPersist.Stop();
        distanceMeter.pause();
        distanceMeterV2.pause();
    }

    /**
     * Stops what runs, logs out and ends the app's process.
     */
    public void exitFromApp() {
        // Everything is stopped on the caller's thread. Logout and killing the process then run on
        // a new thread, in that order, so the network call stays off the caller's thread.
        dispose();
        // Copied into a final local for the anonymous Runnable; a null connection skips the
        // logout.
        final TaxiConnection taxiConnection = connection;
        ThreadHelper.runInNewThread(new Runnable() {
            @Override
            public void run() {
                if (taxiConnection != null)
                    taxiConnection.Logout();
                Process.killProcess(Process.myPid());
            }
        });
    }

    /**
     * Returns true once per manual version. The first call that sees a new, non-empty manual saves
     * its version, so later calls return false.
     */
    public boolean canDisplayDriverManual() {
        SharedPreferences preferences = SmartTaxiContext.sharedPreferences;
        if (TextUtils.isEmpty(DriverManual)
                || driverManualVersion.equals(preferences.getString(GlobalSettings.DriverManualVersionKeyName, "")))
            return false;
        preferences.edit().putString(GlobalSettings.DriverManualVersionKeyName, driverManualVersion).apply();
        return true;
    }

    public long getSendAliveCommandTimeOut() {
        // Free and busy drivers have separate intervals. For example, a free driver with 20
        // seconds gets 20000 ms, and with 0 the default from GlobalSettings is used.
        int seconds = TaxiState == OrderState.Free ? sendAliveWhenFree : sendAliveWhenNotFree;
        return seconds > 0 ? seconds * 1000L : GlobalSettings.OrdersRepeatEvery;
    }

    public int getDrawWayToClientEveryNSeconds() {
        // A value of 0 or less from the login reply falls back to the GlobalSettings default.
        return drawWayToClientEveryNSeconds > 0 ? drawWayToClientEveryNSeconds : GlobalSettings.DrawOfflineWayToClientEveryNSecond;
    }

    public boolean UseOfflineMap() {
        return OfflineMapHelper.getInstance().canUse();
    }

    public boolean UseOfflineRouting() {
        return OfflineRoutingHelper.getInstance().canUse();
    }

    //#endregion

    //#region Location

    public Location getLastKnowlocation() {
        // The last fix of the meter that measures the trip and feeds the order list.
        return distanceMeter.getLastKnowLocation();
    }

    public Location getLastKnowlocationV2() {
        return distanceMeterV2.getLastKnowLocation();
    }

    public DistanceMeter getDistanceMeter() {
        return distanceMeter;
    }

    public DistanceMeterV2 getDistanceMeterV2() {
        return distanceMeterV2;
    }

    //#endregion

    //#region Listeners

    public void addOrdersListener(OrdersListener listener) {
        ordersListeners.add(listener);
    }

    public void removeListener(OrdersListener listener) {
        ordersListeners.remove(listener);
    }

    public void addAlertListener(AlertListener listener) {
        alertListeners.add(listener);
    }

    public void removeListener(AlertListener listener) {
        alertListeners.remove(listener);
    }

    /**
     * Filter listeners are kept by the provider itself, so dispatch does not bring them to the
     * main thread.
     */
    public void addOrdersFilterListener(OrderListFilterListener listener) {
        orderListProvider.addOrderListFilterListener(listener);
    }

    public void removeOrdersFilterListener(OrderListFilterListener listener) {
        orderListProvider.removeOrderListFilterListener(listener);
    }

    /**
     * Lets one dispatch method serve both listener lists through lambdas and method references.
     */
    private interface Event<L> {
        void fire(L listener);
    }

    /**
     * Listeners change screens, so events reach them on the main thread.
     */
    private <L> void dispatch(final List<L> listeners, final Event<L> event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The list is read when the Runnable runs, not when it is posted. A listener
                // removed in between is skipped, and one added in between is called.
                for (L listener : listeners)
                    event.fire(listener);
            }
        });
    }

    @Override
    public void NewOrdersAvailable() {
        dispatch(ordersListeners, OrdersListener::NewOrdersAvailable);
    }

    @Override
    public void SomeOrdersWereRemoved() {
        dispatch(ordersListeners, OrdersListener::SomeOrdersWereRemoved);
    }

    @Override
    public void NetworkError() {
        // Network failures of the order list provider show a status-bar icon; NetworkErrorResolved
        // below removes it.
        Helper.getInstance().addIconToStatusBar();
    }

    @Override
    public void NetworkErrorResolved() {
        Helper.getInstance().clearIconFromStatusBar();
    }

    @Override
    public void SystemMessageArrived(AliveResponse aliveResponse) {
        // The orders are synced before the alert part is handled, under the controller's lock.
        syncOrdersIfChanged(aliveResponse);

        final int alertId = aliveResponse.AlertId;
        final String board = aliveResponse.AlertBoardNumber;
        final double lat = aliveResponse.AlertLat;
        final double lng = aliveResponse.AlertLng;
        // Alerts from this taxi's own board number are ignored. For example, alert 12 seen for the
        // first time gives AlertReceived, a later reply with 12 gives UpdateAlertInfo, and a reply
        // with 0 after that gives AlertFinish for 12.
        if (alertId != 0 && CurrentTaxi != null && !TextUtils.equals(board, CurrentTaxi.BoardNumber)) {
            if (alertId != lastAlertId)
                dispatch(alertListeners, listener -> listener.AlertReceived(alertId, board, lat, lng));
            else
                dispatch(alertListeners, listener -> listener.UpdateAlertInfo(alertId, board, lat, lng));
            lastAlertId = alertId;
        } else if (alertId == 0 && lastAlertId != 0) {
            // The id is copied before the field is cleared, because the lambda runs later on the
            // main thread. The board and position passed along are those of the current reply.
            final int finished = lastAlertId;
            lastAlertId = 0;
            dispatch(alertListeners, listener -> listener.AlertFinish(finished, board, lat, lng));
        }
    }

    /**
     * When the orders of an alive reply differ from the ones held here, the server's orders are
     * taken: an order that appears was set by the operator, a current order that disappears was
     * cancelled by the operator.
     */
    private synchronized void syncOrdersIfChanged(AliveResponse aliveResponse) {
        // Before connect the state is Disconnected. While a bad order waits for confirmation,
        // updateStatusAfterBadOrderRequest decides the outcome, so alive replies are ignored.
        if (TaxiState == OrderState.Disconnected || TaxiState == OrderState.BadOrderWaitingConfirmation)
            return;
        OrderIdentifier current = new OrderIdentifier(aliveResponse.CurOriginCompanyId, aliveResponse.CurOrderId);
        OrderIdentifier next = new OrderIdentifier(aliveResponse.NextOriginCompanyId, aliveResponse.NextOrderId);
        // While the server still reports the order just finished, as current or as next, the reply
        // is skipped. The first reply that no longer mentions it clears finishedOrder.
        if (current.Equals(finishedOrder) || next.Equals(finishedOrder))
            return;
        finishedOrder = null;
        // When the current and next identifiers both match, no server call is made.
        if (current.Equals(OrderIdentifier.GetIdentifier(CurrentOrder)) && next.Equals(getNextOrderNumber()))
            return;

        // A failed sync leaves the orders untouched, and the next alive reply compares them again.
        OrdersResponse myOrders = ServerConnectionWrapper.getInstance().syncOrders();
        if (!myOrders.Success)
            return;
        OrderInfo previous = CurrentOrder;
        CurrentOrder = withDate(myOrders.CurrentOrder);
        nextOrder = withDate(myOrders.NextOrder);
        // orderDone promotes the just-synced next order, if there is one, or frees the taxi.
        if (CurrentOrder == null && previous != null) {
            orderDone();
            dispatch(ordersListeners, OrdersListener::OrderWasCancelledFromOperator);
        } else if (CurrentOrder != null && (previous == null || !previous.Identifier().Equals(CurrentOrder.Identifier()))) {
            startOrder(false);
            dispatch(ordersListeners, OrdersListener::OrderWasSetFromOperator);
        }
    }

    //#endregion

    //#region Orders

    public OrderInfo[] getOrders() {
        return orderListProvider.getOrders();
    }

    public String noOrdersMessage() {
        return orderListProvider.noOrdersMessage();
    }

    public boolean isOrderExists(OrderIdentifier identifier, boolean forceMyCompanyIdCheck) {
        return orderListProvider.isOrderExists(identifier, forceMyCompanyIdCheck);
    }

    public OrderDistance getDistanceToOrder(OrderIdentifier identifier) {
        return orderListProvider.getDistanceToOrder(identifier);
    }

    public void saveDistanceToOrder(OrderIdentifier identifier, double distance, Location taxiLocation) {
        orderListProvider.saveDistanceToOrder(identifier, distance, taxiLocation);
    }

    public int getDistanceForShowOrders() {
        return orderListProvider.getDistanceForShowOrders();
    }

    public void setDistanceForShowOrders(int distance) {
        orderListProvider.setDistanceForShowOrders(distance);
    }

    public boolean addOrdersToOrderList(ArrayList<OrderInfo> orders) {
        return orderListProvider.AddOrdersToList(orders);
    }

    public boolean markMessageNewsAsRead(OrderInfo item) {
        // The local read flag is set only after the helper reports success.
        boolean marked = OrdersNewsMessagesHelpers.getInstance().markNewsMessagesAsRead(item.NewsMessage.Id);
        if (marked)
            item.NewsMessage.IsRead = true;
        return marked;
    }

    public OrderInfo getNextOrder() {
        return nextOrder;
    }

    public OrderIdentifier getNextOrderNumber() {
        return OrderIdentifier.GetIdentifier(nextOrder);
    }

    /**
     * Takes the order as the current one, or as the next one while an order is running.
     */
    public synchronized boolean takeOrder(int originCompanyId, int orderId, ResultMessage msg) {
        // The decision and the assignment below happen under the controller's lock, so an alive
        // sync cannot change CurrentOrder between them.
        boolean asCurrent = CurrentOrder == null;
        ServerConnectionWrapper server = ServerConnectionWrapper.getInstance();
        OrdersResponse response = asCurrent ? server.takeCurrent(originCompanyId, orderId) : server.takeNext(originCompanyId, orderId);
        if (!response.Success) {
            msg.text = response.Message;
            return false;
        }
        // The next order is replaced by the server's answer in both cases, including when the
        // order is taken as the current one.
        nextOrder = withDate(response.NextOrder);
        if (asCurrent) {
            CurrentOrder = withDate(response.CurrentOrder);
            startOrder(false);
        }
        // Removed from the public list so it is not offered again.
        orderListProvider.RemoveOrderFromList(new OrderIdentifier(originCompanyId, orderId));
        return true;
    }

    public synchronized boolean takeOrderFromStreet(ResultMessage msg) throws Exception {
        int orderId = ServerConnectionWrapper.getInstance().takeOrderFromStreet(msg);
        // An id of 0 or below is treated as failure, and no state changes.
        if (orderId <= 0)
            return false;
        // Built locally with this taxi's company and category, so the rate lookup uses the taxi's
        // own category.
        OrderInfo order = new OrderInfo();
        order.OrderId = orderId;
        order.OriginCompanyId = CurrentTaxi.CompanyId;
        order.CategoryId = CurrentTaxi.CategoryId;
        order.MyCompany = true;
        CurrentOrder = withDate(order);
        // startOrder sets GoingToClient and resetTrip clears boardingTime. Both are therefore set
        // after it, because the passenger is already on board.
        startOrder(true);
        TaxiState = OrderState.DrivingClientOnBoard;
        boardingTime = SystemClock.elapsedRealtime();
        return true;
    }

    private OrderInfo withDate(OrderInfo order) {
        // An order without a date gets the current time, and the passed object is changed in
        // place.
        if (order != null && order.OrderDate == null)
            order.OrderDate = new Date();
        return order;
    }

    /**
     * A new current order: the trip starts from nothing and is kept by the persister.
     */
    private void startOrder(boolean fromStreet) {
        // Must come before the streetOrder assignment, because resetTrip sets streetOrder back to
        // false.
        resetTrip();
        streetOrder = fromStreet;
        TaxiState = OrderState.GoingToClient;
        takeOrderTime = SystemClock.elapsedRealtime();
        // The trip persister is started for the new order; orderDone stops it when no order is
        // left.
        taxiTrackPersist.Start();
    }

    /**
     * The current order is over: the next order, if any, becomes the current one.
     */
    private void orderDone() {
        // The next order becomes the current one, or null when there is none.
        CurrentOrder = nextOrder;
        nextOrder = null;
        if (CurrentOrder != null) {
            startOrder(false);
        } else {
            resetTrip();
            TaxiState = OrderState.Free;
            taxiTrackPersist.Stop();
        }
        // Runs in both branches, so the persisted trip matches either the new order or the cleared
        // state.
        taxiTrackPersist.Save();
    }

    /**
     * Clears only the trip values and the distance. The state and the orders are left to the
     * callers.
     */
    private void resetTrip() {
        distanceMeter.reset();
        streetOrder = false;
        CurrentFare = 0;
        fareRegionName = null;
        stopsCount = 0;
        stopsDuration = 0;
        stopped = false;
        paidWaitingSecondsOnPlace = 0;
        takeOrderTime = 0;
        boardingTime = 0;
        onPlaceTimeExec = 0;
        timeDeliveryOfCarSelected = 0;
    }

    public Rate getRateForCurrentOrder() {
        // Returns null until the rates have been loaded.
        return rates == null ? null : RateHelper.getInstance().getRateForOrder(CurrentOrder, true, rates);
    }

    //#endregion

    //#region Statuses

    public TaxiStatus[] getStatuses() {
        if (statuses == null) {
            // The ids are 1 to 3 in the order free, dinner, repair. The names are resolved from
            // Context only on the first call.
            int[] names = {R.string.status_free, R.string.status_dinner, R.string.status_repair};
            statuses = new TaxiStatus[names.length];
            for (int i = 0; i < names.length; i++) {
                statuses[i] = new TaxiStatus();
                statuses[i].Id = i + 1;
                statuses[i].Name = Context.getString(names[i]);
            }
        }
        return statuses;
    }

    /**
     * Returns null for any id outside 1 to 3.
     */
    public TaxiStatus getStatusById(int id) {
        for (TaxiStatus status : getStatuses()) {
            if (status.Id == id)
                return status;
        }
        return null;
    }

    public boolean setStatus(TaxiStatus status, ResultMessage msg) {
        // The local status changes only after the server has accepted the change.
        boolean changed = ServerConnectionWrapper.getInstance().setStatus(status.Id, msg);
        if (changed)
            CurrentTaxi.StatusId = status.Id;
        return changed;
    }

    public boolean setAllowMobileOrders(boolean allow) {
        return ServerConnectionWrapper.getInstance().setAllowMobileOrders(allow);
    }

    //#endregion

    //#region The trip

    public void setupTimeDeliveryOfCar(int minutes) {
        // CurrentOrder must be set. The command is sent asynchronously with a ResultMessage that
        // is not kept, so its outcome is not reported here.
        CurrentOrder.setTimeDeliveryOfCar(minutes);
        timeDeliveryOfCarSelected = SystemClock.elapsedRealtime();
        CommonCommandModel command = new CommonCommandModel();
        command.Command = ServerConnectionWrapper.getInstance()
                .getSetupTimeDeliveryOfCarCommand(CurrentOrder.OriginCompanyId, CurrentOrder.OrderId, minutes);
        new CommandSender(command, new ResultMessage()).execute();
    }

    public long getTimeDeliveryOfCarSelected() {
        return timeDeliveryOfCarSelected;
    }

    public long getTakeOrderTime() {
        return takeOrderTime;
    }

    public long getBoardingTime() {
        return boardingTime;
    }

    /**
     * The state changes at once; the command's answer reaches the listener. A retry after a
     * network error keeps the first arrival time.
     */
    public void onPlace(IOnPlaceCommandResultListener listener) {
        // For example, a first call marks the arrival, and a retry 40 seconds later sends 40
        // seconds since that arrival.
        if (TaxiState != OrderState.OnPlaceWaitingForClient) {
            TaxiState = OrderState.OnPlaceWaitingForClient;
            onPlaceTimeExec = SystemClock.elapsedRealtime();
        }
        new OnPlaceHelper().execute(CurrentOrder, Helper.getInstance().getSecondsSince(onPlaceTimeExec), new ResultMessage(), listener);
    }

    public void SavePaidWaitingTimeWhenTaxiWasInOnPlaceStatus(long seconds) {
        paidWaitingSecondsOnPlace = seconds;
    }

    public void onBoard() {
        // Distance and surcharge restart at boarding, so the way to the pickup is not part of the
        // trip. Without a location fix, 0,0 is sent.
        Location location = getLastKnowlocation();
        TaxiState = OrderState.DrivingClientOnBoard;
        boardingTime = SystemClock.elapsedRealtime();
        distanceMeter.reset();
        CurrentFare = 0;
        new OnBoardHelper().execute(CurrentOrder, 0L,
                location == null ? 0d : location.getLatitude(), location == null ? 0d : location.getLongitude());
        // The boarding time is persisted at once.
        taxiTrackPersist.Save();
    }

    public void badOrder(String reason) {
        // Saves the current state before switching, so ContinueWorkingOnOrder can return to it.
        stateBeforeBadOrder = TaxiState;
        TaxiState = OrderState.BadOrderWaitingConfirmation;
        new BadOrderHelper().execute(CurrentOrder, 0L, reason);
    }

    public synchronized void updateStatusAfterBadOrderRequest() {
        // With no order left there is nothing to ask about, and the taxi becomes free.
        if (CurrentOrder == null) {
            TaxiState = OrderState.Free;
            return;
        }
        BadOrderConfirmationStatus status = ServerConnectionWrapper.getInstance()
                .getOrderStatusFromServer(CurrentOrder.OriginCompanyId, CurrentOrder.OrderId);
        // Any other status leaves the state unchanged, so the caller can ask again later.
        if (status == BadOrderConfirmationStatus.BadOrderConfirmed)
            orderDone();
        else if (status == BadOrderConfirmationStatus.ContinueWorkingOnOrder)
            TaxiState = stateBeforeBadOrder == null ? OrderState.GoingToClient : stateBeforeBadOrder;
    }

    public void processWaitingForClient() {
        stopped = true;
        stopStart = SystemClock.elapsedRealtime();
    }

    public boolean isTaxiStopped() {
        return stopped;
    }

    public void taxiStartedToMoveAgain() {
        // A stop counts only when it ends. For example, a 90-second stop adds 1 to stopsCount and
        // 90 to stopsDuration.
        if (stopped) {
            stopped = false;
            stopsCount++;
            stopsDuration += Helper.getInstance().getSecondsSince(stopStart);
        }
    }

    private boolean fromSystem() {
        return !streetOrder;
    }

    public TripInfo getTripDetailsWithoutWaiting() {
        TripInfo trip = new TripInfo();
        // Seconds are counted from boarding, or 0 before boarding. The amount covers only the
        // distance, with no waiting.
        trip.Distance = distanceMeter.getDistanceInKm();
        trip.Seconds = boardingTime > 0 ? Helper.getInstance().getSecondsSince(boardingTime) : 0;
        trip.Amount = TripCostProvider.GetKmCost(getRateForCurrentOrder(), fromSystem(), trip.Distance);
        return trip;
    }

    public WaitingInfo getCurrentStopInformation() {
        WaitingInfo waiting = new WaitingInfo();
        waiting.WaitingSeconds = stopped ? Helper.getInstance().getSecondsSince(stopStart) : 0;
        // The running stop counts as one stop for the waiting tariff.
        waiting.WaitingCost = TripCostProvider.GetCostForWaiting(getRateForCurrentOrder(), fromSystem(), 1, waiting.WaitingSeconds);
        return waiting;
    }

    /**
     * All waiting of the trip: the closed stops, the one running now and the paid waiting at the
     * pickup.
     */
    public WaitingInfo getSummaryStopInformation() {
        WaitingInfo waiting = new WaitingInfo();
        long current = stopped ? Helper.getInstance().getSecondsSince(stopStart) : 0;
        // For example, two closed stops of 300 seconds in all, a running stop of 60 seconds and
        // 120 paid seconds at the pickup give 480 seconds over 3 stops. The pickup waiting adds no
        // stop.
        waiting.WaitingSeconds = stopsDuration + current + paidWaitingSecondsOnPlace;
        waiting.WaitingCost = TripCostProvider.GetCostForWaiting(getRateForCurrentOrder(), fromSystem(),
                stopsCount + (stopped ? 1 : 0), waiting.WaitingSeconds);
        return waiting;
    }

    public StopInfo getStopsInformationForSaving() {
        StopInfo stopInfo = new StopInfo();
        stopInfo.StopsCount = stopsCount;
        stopInfo.StopsDuration = stopsDuration;
        return stopInfo;
    }

    /**
     * The surcharge of the fare-map region the taxi is in; the highest one met on the trip stays.
     * Returns true when it has just risen.
     */
    public boolean updateCurrentFare() {
        Location location = getLastKnowlocation();
        if (location == null)
            return false;
        // Only regions above the current surcharge are checked, and each call raises it at most
        // once, to the first matching region in list order. With regions of 50 and then 100 both
        // containing the taxi, the first call gives 50 and the next gives 100.
        for (FaresMapRegion region : faresMap) {
            if (region.Fare > CurrentFare
                    && Helper.getInstance().PointIsInsideTheArea(location.getLatitude(), location.getLongitude(), region.Points)) {
                CurrentFare = region.Fare;
                fareRegionName = region.Name;
                return true;
            }
        }
        return false;
    }

    public synchronized void finishOrder() {
        OrderInfo order = CurrentOrder;
        if (order == null)
            return;
        // The surcharge is checked once more at the final position before the fare is computed.
        updateCurrentFare();
        WaitingInfo waiting = getSummaryStopInformation();
        // A stop still running counts as one more stop.
        long stops = stopsCount + (stopped ? 1 : 0);
        double km = distanceMeter.getDistanceInKm();

        FinishedOrderInfo info = new FinishedOrderInfo();
        info.TripSeconds = boardingTime > 0 ? Helper.getInstance().getSecondsSince(boardingTime) : 0;
        info.KmDistance = km;
        info.WaitingSeconds = waiting.WaitingSeconds;
        info.Fare = CurrentFare;
        info.Bonus = order.Bonus;
        info.IsPrize = order.IsPrize;
        info.RegionName = fareRegionName;
        TripCost cost = new TripCost();
        // If the cost calculation throws, an empty TripCost is used, so the finish is still sent
        // and the surcharge is still added.
        try {
            cost = TripCostProvider.GetDetailedTripCost(getRateForCurrentOrder(), fromSystem(), km, stops, waiting.WaitingSeconds);
        } catch (Exception ex) {
            Logger.Write("Trip cost of finished order failed. Ex: {0}", ex.toString());
        }
        info.KmCost = cost.KmCost;
        info.WaitingCost = cost.WaitingCost;
        // The surcharge is added on top; for example, a trip cost of 250 and a surcharge of 50
        // give 300.
        info.TripCost = cost.TripCost + CurrentFare;
        JustNowFinishedOrderInfo = info;

        // Sent with the trip values measured above. Afterwards finishedOrder is set, so alive
        // replies that still list this order are not taken as an operator change while orderDone
        // moves on.
        new FinishOrderHelper().execute(order, km, info, cost, 0L);
        finishedOrder = order.Identifier();
        orderDone();
    }

    //#endregion

    //#region Alerts and rescue

    public void alarm() {
        // The local flag is set at once, before the alert helper's send completes.
        IsInAlertState = true;
        new AlertHelper().execute();
    }

    public void willingToParticipateInResque(int alertId) {
        // Only stored locally; resque later clears it.
        ParticipateInResqueAlertId = alertId;
    }

    /**
     * Asks where the driver in need is; once the server no longer holds the alert the rescue ends.
     */
    public boolean resque(int alertId, MutableDouble latitude, MutableDouble longitude) {
        // The helper fills the passed latitude and longitude. A false result clears the rescue id,
        // so the driver stops taking part.
        boolean active = ServerConnectionWrapper.getInstance().resque(alertId, latitude, longitude);
        if (!active)
            ParticipateInResqueAlertId = 0;
        return active;
    }

    //#endregion
}
