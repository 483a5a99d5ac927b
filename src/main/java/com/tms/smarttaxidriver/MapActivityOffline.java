/*
 * Runs the driver's map screen on an offline Mapsforge map until the client is on board. It keeps
 * the map and a position marker on the taxi's last known location, draws the route to the client,
 * and shows the buttons and order details that fit the taxi's current order state. updateGui reads
 * TaxiState from the shared taxi controller and calls one method per state; states that belong to
 * other screens start that activity and finish this one. Two Timers post work back to the UI
 * thread: one refreshes the position every 2 s, and one redraws the route at the taxi's configured
 * interval. One Handler and the shared updateInfo runnable drive a 1 s countdown, for either car
 * delivery time or free waiting time, and stopToTrackWaitingTime must run before either countdown
 * is restarted.
 */
package com.tms.smarttaxidriver;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.tms.smarttaxidriver.cloudMessages.RegistrationIntentService;
import com.tms.smarttaxidriver.controllers.AlertListener;
import com.tms.smarttaxidriver.controllers.AlertListenerFactory;
import com.tms.smarttaxidriver.controllers.OrdersListener;
import com.tms.smarttaxidriver.controllers.TaxiController;
import com.tms.smarttaxidriver.data.OrderInfo;
import com.tms.smarttaxidriver.data.OrderState;
import com.tms.smarttaxidriver.data.WaitingInfo;
import com.tms.smarttaxidriver.providers.InetListener;
import com.tms.smarttaxidriver.providers.InetProvider;
import com.tms.smarttaxidriver.providers.TripCostProvider;
import com.tms.smarttaxidriver.tasks.IOnPlaceCommandResultListener;
import com.tms.smarttaxidriver.utils.FontManager;
import com.tms.smarttaxidriver.utils.GlobalSettings;
import com.tms.smarttaxidriver.utils.Helper;
import com.tms.smarttaxidriver.utils.Logger;
import com.tms.smarttaxidriver.utils.MapViewOfflineFactory;
import com.tms.smarttaxidriver.utils.NewOrderSoundHelper;
import com.tms.smarttaxidriver.utils.OfflineData.OfflineMapHelper;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;
import com.tms.smarttaxidriver.utils.ThreadHelper;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;

/**
 * Also acts as the listener for the on-place command: onPlace(this) reports back through Success,
 * Fail and InetError.
 */
public class MapActivityOffline extends MenuActivityBase implements IOnPlaceCommandResultListener {

    private TextView twMessage;
    private TextView twInetmsg;
    private MapView mapView;
    private Marker myPosition;

    private Button onTheBoardBut;
    private Button onPlaceBut;
    private Button falseOrderBut;

    private RelativeLayout llWaiting;
    private TextView twWaiting;
    private TextView twWaitingImage;
    /**
     * Last taxi location the map was moved to; isAutoRotating compares the map center with it to
     * tell whether the driver has panned away.
     */
    Location prevLocation;
    /**
     * Countdown runnable shared by delivery-time and waiting-time tracking; whichever start method
     * ran last owns it, and each tick posts the runnable currently held in this field, not the one
     * that is running.
     */
    private Runnable updateInfo;
    /**
     * Rebuilt each time loadRoutingTimer runs, and does nothing unless TaxiState is GoingToClient.
     */
    private Runnable updateRouting; // for updating a road to client
    /**
     * Both timers run on their own threads and are cancelled in onDestroy.
     */
    private Timer timer;
    private Timer routingTimer;

    /**
     * Set after the one fallback read of getLastKnowlocationV2, so that fallback runs at most once
     * per activity instance, whether or not it returned a location.
     */
    private boolean isFusionLocationReceived = false;

    /**
     * Remembers an on-board press so Success can replay onBoardClick once a pending on-place retry
     * succeeds.
     */
    private boolean _onBoardPressed = false;

    private LinearLayout llAddress;
    private LinearLayout llAdressAndPhone;
    private LinearLayout llDestinationAddress;
    private RelativeLayout llPhone;

    private TextView twAddress;
    private TextView twDestinationAddress;
    private TextView twPhone;
    private Button btnMyPosition;
    private AlertListener alertListener;

    /**
     * Start point passed to getSecondsSince when measuring on-place waiting; copied from the
     * controller's onPlaceTimeExec.
     */
    private Long _waitingTime;
    /**
     * Non-null only while a countdown is running; the start methods post the first tick only when
     * they create it, and stopToTrackWaitingTime sets it back to null.
     */
    private Handler handler;

    /**
     * Tick period of both countdown runnables, in milliseconds.
     */
    private final int UpdatePeriod = 1000; //update every UpdatePeriod ms

    /**
     * Shows or hides the no-internet message; each view change goes through runOnUiThread so views
     * are touched only on the UI thread.
     */
    private InetListener inetListener = new InetListener() {
        @Override
        public void InetAvailable() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    twInetmsg.setVisibility(View.INVISIBLE);
                }
            });

        }

        @Override
        public void InetUnavalable() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    twInetmsg.setVisibility(View.VISIBLE);
                    twInetmsg.setTextColor(getResources().getColor(R.color.red));
                }
            });
        }

    };
    /**
     * Non-null while an on-place command is being retried after a network error; created in
     * InetError and cleared in Success. While it exists, onBoardClick only shows it and does not
     * board.
     */
    private ProgressDialog onPlaceCommandProcessDialog;
    /**
     * Waiting seconds beyond the free allowance, never negative; saved to the controller before
     * boarding.
     */
    private long CurrentPaidWaitingTime;
    /**
     * Free waiting allowance in minutes, multiplied by 60 wherever it is compared with seconds.
     */
    private int freeWaitingTimeMin;
    /**
     * Selects whether paid waiting time or its cost is on display during paid waiting; flipped at
     * most every 5 s.
     */
    private boolean _isWaitingTimeShowed;
    /**
     * elapsedRealtime value in ms at the last switch between paid time and cost.
     */
    private long lastShowedTime;
    /**
     * Start point from getTimeDeliveryOfCarSelected, from which elapsed delivery seconds are
     * measured.
     */
    private long _timeDeliveryOfCar;

    /**
     * Starts cloud message registration only when Play Services report SUCCESS; any exception is
     * swallowed so registration problems never stop the screen from opening.
     */
    private void subscribe() {
        try {
            // Check device for Play Services APK.
            if (checkPlayServices()) {
                // Start IntentService to register this application for cloud messages.
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens a fresh instance of this activity and finishes the current one, so the whole screen is
     * rebuilt through onCreate.
     */
    @Override
    public void CanUseOfflineRouting() {
        Intent intent = new Intent(this, MapActivityOffline.class);
        startActivity(intent);
        finish();
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; any other result code, or an exception,
     * counts as unavailable.
     */
    private boolean checkPlayServices() {
        try {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(this);
            return result == ConnectionResult.SUCCESS;
        } catch (Exception e) {
            return false;
        }

    }


    /**
     * While an on-place retry is pending, the retry dialog is shown again and boarding waits;
     * Success calls this method again if _onBoardPressed is set. Otherwise the paid waiting time
     * is saved before onBoard changes the taxi's state, and the meter screen replaces this one.
     */
    private void onBoardClick() {
        if (onPlaceCommandProcessDialog != null) {
            onPlaceCommandProcessDialog.show();
            return;
        }

        SmartTaxiContext.getTaxi().SavePaidWaitingTimeWhenTaxiWasInOnPlaceStatus(CurrentPaidWaitingTime);
        SmartTaxiContext.getTaxi().onBoard();

        Intent intent = new Intent(this, MeterActivity.class);
        this.startActivity(intent);
        this.finish();
    }

    /**
     * The map counts as following the taxi only when its center exactly equals prevLocation; once
     * the driver pans, the coordinates differ and the 2 s updater stops recentering. With no
     * center or no previous location it returns true.
     */
    private boolean isAutoRotating() {
        LatLong center = mapView.getModel().mapViewPosition.getCenter();

        if (center == null || prevLocation == null)
            return true; //default is enabled

        return center.getLatitude() == prevLocation.getLatitude() && center.getLongitude() == prevLocation.getLongitude();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features have to be requested before the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_map);

        // Cleared on every creation; only the on-board button sets it.
        _onBoardPressed = false;


        twMessage = (TextView) findViewById(R.id.map_tw_msg);
        twInetmsg = (TextView) findViewById(R.id.map_tw_inetmsg);

        subscribe();

        // A failure while building the map marks the current offline map version as corrupted
        // instead of crashing the screen.
        try {
            initMap();
        } catch (Exception e) {
            OfflineMapHelper.getInstance().setCurrentVersionAsCorrupted();
        }

        // Runs after initMap because initButtons ends with updateGui, which can use mapView to
        // remove or draw the route.
        initButtons();

        // Runs every 2 s on the UI thread. It colors the my-position button by whether the map
        // still follows the taxi, and recenters the map with a new marker only when the taxi has
        // moved.
        final Runnable updater = new Runnable() {

            public void run() {
                if (SmartTaxiContext.getTaxi() == null)
                    return;

                Location taxiLocation = SmartTaxiContext.getTaxi().getLastKnowlocation();
                if (taxiLocation != null) {
                    if (isAutoRotating()) {
                        btnMyPosition.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_pressed));
                    } else {
                        btnMyPosition.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape));
                    }

                    // Only a changed position updates prevLocation and hides the no-location
                    // message; an unchanged fix leaves the map alone.
                    if (prevLocation == null || taxiLocation.getLatitude() != prevLocation.getLatitude() ||
                            taxiLocation.getLongitude() != prevLocation.getLongitude()) {
                        prevLocation = taxiLocation;

                        twMessage.setVisibility(View.INVISIBLE);

                        if (isAutoRotating()) {
                            loadMap(taxiLocation, true);
                        }
                    }
                } else {
                    // Access to last know location was broken.
                    // Trying to use coordinates from fusion location library as a fallback
                    twMessage.setVisibility(View.VISIBLE);
                    twMessage.setTextColor(getResources().getColor(R.color.red));

                    // The fallback location only recenters the map; yellowMarker is false, so no
                    // position marker is drawn for it.
                    if (!isFusionLocationReceived) {
                        taxiLocation = SmartTaxiContext.getTaxi().getLastKnowlocationV2();
                        if (taxiLocation != null)
                            loadMap(taxiLocation, false);

                        isFusionLocationReceived = true;
                    }
                }

                // Keeps the no-internet text red on every tick; its visibility is set by
                // inetListener and the start-up check.
                twInetmsg.setTextColor(getResources().getColor(R.color.red));
            }
        };

        timer = new Timer();


        InetProvider.getInstance().addListener(inetListener);
        // First tick after 100 ms, then every 2000 ms. TimerTask runs on the timer thread, so the
        // updater is posted to the UI thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(updater);
            }
        }, 100, 2000);


        // Starts the periodic route redraw; it acts only while the taxi is GoingToClient.
        this.loadRoutingTimer();

        // Sets the internet message from the current state at start-up instead of waiting for a
        // listener callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!InetProvider.getInstance().IsInetAvailable()) {
                    twInetmsg.setVisibility(View.VISIBLE);
                    twInetmsg.setTextColor(getResources().getColor(R.color.red));
                }
            }
        });
    }

    /**
     * Cancels any previous routing timer before creating a new one, so only one schedule is
     * active. The first run is after 1 s and the period is getDrawWayToClientEveryNSeconds() *
     * 1000 ms; for example, 10 gives a redraw every 10000 ms. A value of 0 or less makes
     * scheduleAtFixedRate throw IllegalArgumentException.
     */
    private void loadRoutingTimer() {
        // DO actual routing
        if (routingTimer != null)
            routingTimer.cancel();

        routingTimer = new Timer();
        updateRouting = new Runnable() {
            public void run() {
                if (SmartTaxiContext.getTaxi() == null) return;

                if (SmartTaxiContext.getTaxi().TaxiState == OrderState.GoingToClient)
                    Helper.loadRoutingTaskOnOfflineMap(MapActivityOffline.this, mapView);
            }
        };

        routingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(updateRouting);
            }
        }, 1000, SmartTaxiContext.getTaxi().getDrawWayToClientEveryNSeconds() * 1000);
    }


    /**
     * Always recenters. With yellowMarker, the old marker layer is removed before a new one is
     * added, so the map holds at most one position marker. Any exception is logged and marks the
     * offline map version as corrupted.
     */
    private void loadMap(Location loc, boolean yellowMarker) {
        try {
            mapView.setCenter(new LatLong(loc.getLatitude(), loc.getLongitude()));

            if (yellowMarker) {
                if (myPosition != null)
                    mapView.getLayerManager().getLayers().remove(myPosition);

                // 0 and -41 are passed to Marker as its horizontal and vertical bitmap offsets.
                myPosition = new Marker(
                        new LatLong(loc.getLatitude(), loc.getLongitude()),
                        AndroidGraphicFactory.convertToBitmap(ContextCompat.getDrawable(SmartTaxiContext.appContext, R.drawable.person)),
                        0, -41);

                mapView.getLayerManager().getLayers().add(myPosition);
            }
        } catch (Exception e) {
            Logger.Write("Ex: " + e.getMessage());
            OfflineMapHelper.getInstance().setCurrentVersionAsCorrupted();
        }

    }

    /**
     * Switches the map view to software layer rendering, only on API 11 and above.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setHardwareAccelerationOff() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * If a countdown handler still exists, posts another updateInfo tick. Then registers the alert
     * listener, which onPause removes, and redraws the screen from the current taxi state.
     */
    @Override
    protected void onResume() {
        if (handler != null)
            handler.postDelayed(updateInfo, UpdatePeriod);

        super.onResume();
        SmartTaxiContext.getTaxi().addAlertListener(alertListener);
        updateGui();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SmartTaxiContext.getTaxi().removeListener(alertListener);
    }

    /**
     * Stops the countdown, both timers and the internet and orders listeners before the map is
     * destroyed, so no scheduled callback or order event reaches the released map view.
     */
    @Override
    protected void onDestroy() {
        if (handler != null) {
            handler.removeCallbacks(updateInfo);
            handler = null;
        }

        timer.cancel();
        routingTimer.cancel();

        InetProvider.getInstance().removeListener(inetListener);
        SmartTaxiContext.getTaxi().removeListener(ordersListener);
        mapView.destroyAll();

        MapViewOfflineFactory.destroy();
        super.onDestroy();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the taxi's distance meter each time the screen becomes visible.
        SmartTaxiContext.getTaxi().getDistanceMeterV2().start();
    }

    /**
     * Exit is offered only when there is neither a current nor a next order; otherwise a long
     * toast says an order is active. Yes clears notifications and the status bar icon, finishes
     * this screen and exits the app; No only closes the dialog.
     */
    private void tryToExit() {
        if (SmartTaxiContext.getTaxi().CurrentOrder == null && SmartTaxiContext.getTaxi().getNextOrder() == null) {
            final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        Helper.getInstance().clearNotifications(MapActivityOffline.this);
                        Helper.getInstance().clearIconFromStatusBar();
                        MapActivityOffline.this.finish();
                        SmartTaxiContext.getTaxi().exitFromApp();
                    }

                }
            };
            AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.msg_exit_from_app).
                    setPositiveButton(R.string.txt_but_yes, clickListener).
                    setNegativeButton(R.string.txt_but_no, clickListener).
                    create();
            // Failures while showing the dialog or restyling its message view are ignored.
            try {
                dialog.show();
                TextView message = (TextView) dialog.findViewById(android.R.id.message);
                message.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                message.setTypeface(SmartTaxiContext.fontLight);
            } catch (Exception e) {
            }

        } else {
            Toast.makeText(this, R.string.msg_have_active_order, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * When offline maps cannot be used, the online MapActivity is started and this one is
     * finished. The map starts at zoom 18 with its zoom controls and scale bar hidden, and is
     * centered on the last known location if one exists; otherwise the red no-location message is
     * shown.
     */
    private void initMap() {
        try {
            if (!OfflineMapHelper.getInstance().canUse()) {
                Intent intent = new Intent(this, MapActivity.class);
                startActivity(intent);
                finish();
            }

            this.mapView = MapViewOfflineFactory.createMapView(this);

            this.mapView.setZoomLevel((byte) 18);

            mapView.getMapZoomControls().hide();
            mapView.getMapZoomControls().setAutoHide(true);
            mapView.getMapZoomControls().setShowMapZoomControls(false);

            mapView.getMapScaleBar().setVisible(false);

            Location currentLoc = SmartTaxiContext.getTaxi().getLastKnowlocation();
            if (currentLoc != null) {
                mapView.setCenter(new LatLong(currentLoc.getLatitude(), currentLoc.getLongitude()));
                twMessage.setVisibility(View.INVISIBLE);
            } else {
                twMessage.setVisibility(View.VISIBLE);
                twMessage.setTextColor(getResources().getColor(R.color.red));
            }
        } catch (Exception e) {
            Logger.Write(e.toString());
            OfflineMapHelper.getInstance().setCurrentVersionAsCorrupted();
        }

    }

    /**
     * Sends the on-place command and redraws the screen.
     */
    private View.OnClickListener butOnPlaceListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            setOnPlaceButClick();
        }
    };

    /**
     * Tapping the address lets it expand to up to 100 lines; nothing here collapses it again.
     */
    private View.OnClickListener twAddressClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            twAddress.setMaxLines(100);
        }
    };

    /**
     * Records the press before trying, so a pending on-place retry can board automatically after
     * Success.
     */
    private View.OnClickListener butOnBoardListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            _onBoardPressed = true;
            onBoardClick();
        }
    };

    /**
     * Binds views and click handlers, registers the orders listener, and ends with updateGui so
     * the buttons and panels match the taxi state when the screen opens.
     */
    private void initButtons() {
        onTheBoardBut = (Button) findViewById(R.id.map_but_on_board);
        onPlaceBut = (Button) findViewById(R.id.map_but_on_place);
        falseOrderBut = (Button) findViewById(R.id.map_but_false_order);

        onTheBoardBut.setOnClickListener(butOnBoardListener);
        onPlaceBut.setOnClickListener(butOnPlaceListener);
        falseOrderBut.setOnClickListener(butFalseOrder);

        llDestinationAddress = (LinearLayout) findViewById(R.id.map_destinationaddress_panel);
        llDestinationAddress.setVisibility(View.GONE);
        twDestinationAddress = (TextView) findViewById(R.id.map_tw_destinationaddress);

        llAddress = (LinearLayout) findViewById(R.id.map_address_panel);
        llPhone = (RelativeLayout) findViewById(R.id.map_phone_panel);
        llWaiting = (RelativeLayout) findViewById(R.id.map_ll_waiting);

        twWaiting = (TextView) findViewById(R.id.map_tw_waiting);
        twWaitingImage = (TextView) findViewById(R.id.map_img_waiting);
        FontManager.markAsIconContainer(twWaitingImage);

        FontManager.markAsIconContainer(findViewById(R.id.map_tw_addressicon));
        FontManager.markAsIconContainer(findViewById(R.id.map_tw_phoneicon));
        FontManager.markAsIconContainer(findViewById(R.id.map_tw_destinationaddressicon));
        twAddress = (TextView) findViewById(R.id.map_tw_address);
        twAddress.setOnClickListener(twAddressClick);

        twPhone = (TextView) findViewById(R.id.map_tw_phone);

        llAdressAndPhone = (LinearLayout) findViewById(R.id.map_adress_and_phone_panel);

        btnMyPosition = (Button) findViewById(R.id.map_bnt_my_location);

        FontManager.markAsIconContainer(btnMyPosition);

        // Recenters on the taxi and redraws the marker, which brings the map back to following the
        // taxi; nothing happens while no location is known.
        btnMyPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Location currentLocation = SmartTaxiContext.getTaxi().getLastKnowlocation();
                if (currentLocation != null) {
                    loadMap(currentLocation, true);
                    btnMyPosition.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_pressed));
                }
            }
        });

        // Created here but only registered in onResume and removed in onPause.
        alertListener = AlertListenerFactory.create(this);
        SmartTaxiContext.getTaxi().addOrdersListener(ordersListener);
        //for updating the currentTaxiState is free or not
        updateGui();
    }


    /**
     * Back never closes the screen directly; it goes through the exit confirmation.
     */
    @Override
    public void onBackPressed() {
        tryToExit();
    }

    /**
     * A new order only plays a sound. An order set by the operator also posts a notification and
     * redraws the screen if a current order now exists. A cancellation unregisters this listener
     * and hands over to CancelOrderByOperatorActivity.
     */
    private OrdersListener ordersListener = new OrdersListener() {
        @Override
        public void NewOrdersAvailable() {
            NewOrderSoundHelper.playSound();
        }

        @Override
        public void OrderWasSetFromOperator() {
            // Runs on the UI thread because updateGui changes views.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    NewOrderSoundHelper.playSound();
                    Helper.getInstance().createOrderNotification(MapActivityOffline.this);

                    if (SmartTaxiContext.getTaxi().CurrentOrder != null) {
                        Logger.Write("Order was set by operator. Starting to work with order");
                        updateGui();
                    }

                }
            });

        }

        @Override
        public void OrderWasCancelledFromOperator() {
            NewOrderSoundHelper.playSound();

            // Removed before finishing so this screen gets no further order events.
            SmartTaxiContext.getTaxi().removeListener(ordersListener);

            Intent intent = new Intent(MapActivityOffline.this, CancelOrderByOperatorActivity.class);
            MapActivityOffline.this.startActivity(intent);
            MapActivityOffline.this.finish();
        }

        @Override
        public void SomeOrdersWereRemoved() {

        }
    };

    /**
     * Removes the route overlay, hides every order button, panel and the order info, and stops any
     * countdown.
     */
    private void updateGuiStateIsFree() {
        try {
            Polyline route = Helper.getOfflineRoutingOverlay();
            if (route != null) {
                mapView.getLayerManager().getLayers().remove(route);
            }

            onTheBoardBut.setVisibility(View.GONE);
            onPlaceBut.setVisibility(View.GONE);
            falseOrderBut.setVisibility(View.GONE);
            llWaiting.setVisibility(View.GONE);

            showOrderInfo(false);

            stopToTrackWaitingTime();

        } catch (Exception ex) {
            Logger.Write("updateGuiStateIsFree: ex-" + ex.getMessage());
        }
    }

    /**
     * If a delivery time still has to be chosen, leaves for that screen and does nothing else.
     * Otherwise shows the on-place and false-order buttons, draws the route right away instead of
     * waiting for the routing timer, and swaps any waiting countdown for the delivery countdown.
     */
    private void updateGuiStateIsGoingToClient() {
        try {

            if (showActivityOfSetupTimeDeliveryOfCarIfNeed())
                return;

            onTheBoardBut.setVisibility(View.GONE);
            onPlaceBut.setVisibility(View.VISIBLE);
            falseOrderBut.setVisibility(View.VISIBLE);
            llWaiting.setVisibility(View.GONE);

            showOrderInfo(true);

            Helper.loadRoutingTaskOnOfflineMap(this, mapView);

            stopToTrackWaitingTime();
            startToTrackTimeDeliveryOfCar();

        } catch (Exception ex) {
            Logger.Write("updateGuiStateIsGoingToClient: ex-" + ex.getMessage());
        }
    }

    /**
     * Seconds elapsed since _timeDeliveryOfCar, or 0 if the helper throws.
     */
    public long getTimeDeliveryInformation() {
        try {
            return Helper.getInstance().getSecondsSince(_timeDeliveryOfCar);
        } catch (Exception ex) {
            return 0l;
        }
    }

    /**
     * Shows the countdown only when delivery time must be set up and the current order has one
     * selected; otherwise the panel is hidden and no new runnable is scheduled.
     */
    private void startToTrackTimeDeliveryOfCar() {
        TaxiController taxi = SmartTaxiContext.getTaxi();
        _timeDeliveryOfCar = taxi.getTimeDeliveryOfCarSelected();

        if (!taxi.ShouldSetupTimeDeliveryOfCar || taxi.CurrentOrder == null || !taxi.CurrentOrder.DeliveryTimeSelected) {
            llWaiting.setVisibility(View.INVISIBLE);
            return;
        }

        // TimeDeliveryOfCar is in minutes; for example, 7 becomes 420 seconds.
        final long selectedTimeDeliveryOfCar = taxi.CurrentOrder.TimeDeliveryOfCar * 60;

        updateInfo = new Runnable() {
            public void run() {
                try {
                    twWaiting.invalidate();

                    long deliveryOfCarSec = getTimeDeliveryInformation();
                    // A positive diff shows the time left, for example 420 - 400 = 20 s. At zero
                    // or below, the overrun is shown in red, so a diff of -30 shows 30 s.
                    long diff = selectedTimeDeliveryOfCar - deliveryOfCarSec;

                    if (diff > 0) {
                        twWaiting.setText(Helper.getInstance().TimeToString(diff));
                        twWaitingImage.setText(getString(R.string.fa_clock_o));
                        twWaiting.setTextColor(twPhone.getCurrentTextColor());
                    } else {
                        twWaiting.setText(Helper.getInstance().TimeToString(diff * -1));
                        twWaiting.setTextColor(getResources().getColor(R.color.red));
                    }

                    // Reschedules itself, which keeps the countdown going until the callbacks are
                    // removed.
                    handler.postDelayed(updateInfo, UpdatePeriod);
                } catch (Exception ex) {
                    Logger.Write(ex.getMessage());
                }
            }
        };
        // Only a newly created handler gets the first post; if one already existed, the running
        // chain picks up this runnable on its next tick through the updateInfo field.
        if (handler == null) {
            handler = new Handler();
            handler.postDelayed(updateInfo, 0);
        }

        llWaiting.setVisibility(View.VISIBLE);
    }


    /**
     * Returns true after starting SetupTimeDeliveryOfCarActivity and finishing this screen, which
     * happens when setup is required and no delivery time is chosen yet. A null CurrentOrder makes
     * the check throw, which is logged and treated as false.
     */
    private boolean showActivityOfSetupTimeDeliveryOfCarIfNeed() {
        try {
            TaxiController taxi = SmartTaxiContext.getTaxi();
            if (taxi.ShouldSetupTimeDeliveryOfCar && !taxi.CurrentOrder.DeliveryTimeSelected) {
                Intent intent = new Intent(this, SetupTimeDeliveryOfCarActivity.class);
                startActivity(intent);
                finish();
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            Logger.Write("Error occurred while processing showActivityOfSetupTimeDeliveryOfCarIfNeed. Ex: {0}", ex.getMessage());
            return false;
        }
    }

    /**
     * Shows the on-board and false-order buttons and the waiting panel, then restarts waiting
     * tracking from a stopped state.
     */
    private void updateGuiStateIsOnPlaceWaitingForClient() {
        try {
            onTheBoardBut.setVisibility(View.VISIBLE);
            onPlaceBut.setVisibility(View.GONE);
            falseOrderBut.setVisibility(View.VISIBLE);
            llWaiting.setVisibility(View.VISIBLE);

            showOrderInfo(true);

            stopToTrackWaitingTime(); //be sure that left timer was stopped
            startToTrackWaitTime();

        } catch (Exception ex) {
            Logger.Write("updateGuiStateIsOnPlaceWaitingForClient: ex-" + ex.getMessage());
        }
    }

    /**
     * Boarding belongs to MeterActivity, so this screen stops its countdown and hands over.
     */
    private void updateGuiStateIsDrivingClientOnBoard() {
        try {
            stopToTrackWaitingTime();

            Intent intent = new Intent(this, MeterActivity.class);
            this.startActivity(intent);
            this.finish();

        } catch (Exception ex) {
            Logger.Write("updateGuiStateIsDrivingClientOnBoard: ex-" + ex.getMessage());
        }
    }

    /**
     * A bad order awaiting confirmation belongs to CancelOrderActivity; the countdown is stopped
     * before handing over.
     */
    private void updateGuiStateIsBadOrderWaitingConfirmation() {
        try {
            stopToTrackWaitingTime();

            Intent intent = new Intent(this, CancelOrderActivity.class);
            this.startActivity(intent);
            this.finish();

        } catch (Exception ex) {
            Logger.Write("updateGuiStateIsBadOrderWaitingConfirmation: ex-" + ex.getMessage());
        }
    }

    /**
     * The alert state takes precedence over every order state and sends the driver to
     * AlertActivity. States without a case leave the screen as it is, and any exception is only
     * logged.
     */
    private void updateGui() {
        try {

            if (SmartTaxiContext.getTaxi().IsInAlertState) {
                Intent intent = new Intent(this, AlertActivity.class);
                this.startActivity(intent);
                this.finish();
                return;
            }

            switch (SmartTaxiContext.getTaxi().TaxiState) {
                case Free:
                    updateGuiStateIsFree();
                    break;
                case GoingToClient:
                    updateGuiStateIsGoingToClient();
                    break;
                case OnPlaceWaitingForClient:
                    updateGuiStateIsOnPlaceWaitingForClient();
                    break;
                case DrivingClientOnBoard:
                    updateGuiStateIsDrivingClientOnBoard();
                    break;
                case BadOrderWaitingConfirmation:
                    updateGuiStateIsBadOrderWaitingConfirmation();
                    break;
            }
        } catch (Exception e) {
            Logger.Write(e.toString());
        }
    }

    /**
     * Removes pending ticks and sets handler to null so the next start method creates a fresh one.
     * It also hides the panel and resets the text color that an overrun may have turned red.
     */
    private void stopToTrackWaitingTime() {
        try {
            if (handler != null) {
                handler.removeCallbacks(updateInfo); //stoping left timer
                handler = null;
            }
            llWaiting.setVisibility(View.INVISIBLE);
            twWaiting.setTextColor(twPhone.getCurrentTextColor());
        } catch (Exception e) {
        }
    }

    /**
     * With visible true it needs a CurrentOrder; a null order throws and is swallowed. The
     * destination address is shown only when the order allows it and the taxi is
     * DrivingClientOnBoard. Both menu-button setters receive the inverse of visible.
     */
    private void showOrderInfo(boolean visible) {
        try {
            if (visible) {
                TaxiController taxi = SmartTaxiContext.getTaxi();
                llAddress.setVisibility(View.VISIBLE);
                llPhone.setVisibility(View.VISIBLE);

                OrderInfo order = taxi.CurrentOrder;
                twAddress.setText(order.getFullAddress());
                twPhone.setText(order.Phone);

                llAdressAndPhone.setVisibility(View.VISIBLE);

                if (!order.canUseDestinationAddress())
                    llDestinationAddress.setVisibility(View.GONE);
                else if (taxi.TaxiState != OrderState.DrivingClientOnBoard) {
                    llDestinationAddress.setVisibility(View.GONE);
                } else {
                    twDestinationAddress.setText(order.getFullDestinationAddress());
                    llDestinationAddress.setVisibility(View.VISIBLE);
                }

            } else {
                llAddress.setVisibility(View.INVISIBLE);
                llPhone.setVisibility(View.INVISIBLE);
                llDestinationAddress.setVisibility(View.GONE);
                llAdressAndPhone.setVisibility(View.GONE);
            }

            setBlockThreeMainMenuButtons(!visible);

            setBlockChangeStatusHelpMenuButton(!visible);

        } catch (Exception ex) {
        }
    }

    /**
     * Waiting is measured from onPlaceTimeExec. With no free allowance, or with free waiting
     * disabled, the panel is hidden and no countdown runs. Otherwise the free seconds left are
     * counted down first; after that, the display alternates between paid waiting time and its
     * cost.
     */
    private void startToTrackWaitTime() {
        // waiting state of client
        TaxiController taxi = SmartTaxiContext.getTaxi();
        _waitingTime = taxi.onPlaceTimeExec;

        freeWaitingTimeMin = taxi.FreeWaitingTime;
        if (freeWaitingTimeMin <= 0 || !taxi.IsUseFreeWaitingTime) {
            llWaiting.setVisibility(View.INVISIBLE);
            return;
        }

        llWaiting.setVisibility(View.VISIBLE);
        updateInfo = new Runnable() {
            public void run() {
                try {
                    twWaiting.invalidate();

                    WaitingInfo waitInfo = getStopInformation();
                    // For example, 5 free minutes and 420 s waited give 420 - 300 = 120 paid
                    // seconds; below 300 s waited the next line clamps the result to 0.
                    CurrentPaidWaitingTime = waitInfo.WaitingSeconds - freeWaitingTimeMin * 60;
                    CurrentPaidWaitingTime = CurrentPaidWaitingTime >= 0 ? CurrentPaidWaitingTime : 0;

                    // The pattern # shows the cost as a whole number.
                    DecimalFormat f = new DecimalFormat(GlobalSettings.DecimalMask);

                    if (waitInfo.WaitingSeconds >= freeWaitingTimeMin * 60) {
                        String waitingCost = String.format("%s %s", f.format(waitInfo.WaitingCost), SmartTaxiContext.getTaxi().NationalCurrency.toUpperCase());

                        long currentTimeInMs = SystemClock.elapsedRealtime();

                        // paid time and cost are shown in turn, switching every 5 seconds
                        boolean updateIcon = (currentTimeInMs - lastShowedTime) >= 5000;
                        // The first paid tick usually flips at once, because lastShowedTime starts
                        // at 0 and elapsedRealtime is already past 5000 ms.
                        if (updateIcon) {
                            twWaitingImage.setVisibility(_isWaitingTimeShowed ? View.GONE : View.VISIBLE);
                            _isWaitingTimeShowed = !_isWaitingTimeShowed;
                            lastShowedTime = currentTimeInMs;
                        }

                        twWaiting.setText(_isWaitingTimeShowed ? Helper.getInstance().TimeToString(CurrentPaidWaitingTime) : waitingCost);

                    } else {
                        // Free seconds still left, for example 300 - 180 = 120.
                        long diff = (freeWaitingTimeMin * 60 - waitInfo.WaitingSeconds);
                        twWaiting.setText(Helper.getInstance().TimeToString(diff));
                        twWaitingImage.setText(getString(R.string.fa_clock_o));
                    }

                    // Reschedules itself until stopToTrackWaitingTime removes the callbacks.
                    handler.postDelayed(updateInfo, UpdatePeriod);
                } catch (Exception ex) {
                    Logger.Write(ex.getMessage());
                }
            }
        };
        if (handler == null) {
            handler = new Handler();
            handler.postDelayed(updateInfo, 0);
        }
    }

    /**
     * Opens a popup of false-order reasons anchored to the button; the chosen item's title is sent
     * to badOrder, and this screen is replaced.
     */
    private View.OnClickListener butFalseOrder = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final PopupMenu pm = new PopupMenu(MapActivityOffline.this, falseOrderBut);
            MenuInflater inflater = pm.getMenuInflater();
            inflater.inflate(R.menu.menu_false_order_reason, pm.getMenu());
            pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    String reason = item.getTitle().toString();
                    // For this item the empty string is sent to badOrder in place of the menu
                    // title.
                    final boolean reasonIsOther = item.getItemId() == R.id.falseorderreason_another_and_chat;
                    if (reasonIsOther) reason = "";

                    SmartTaxiContext.getTaxi().badOrder(reason);

                    // Если выбрана причина отказа "Другое и чат", то перейти на экран диалога с
                    // администратором службы такси
                    Class<?> cls = reasonIsOther ? PrivateMessagesActivity.class : CancelOrderActivity.class;
                    Intent intent = new Intent(MapActivityOffline.this, cls);
                    MapActivityOffline.this.startActivity(intent);
                    MapActivityOffline.this.finish();

                    return true;
                }
            });

            pm.show();


        }
    };

    /**
     * A cost is computed only for seconds beyond the free allowance, at the current order's rate;
     * for example, 400 s waited with 5 free minutes prices 100 s. On an exception the partly
     * filled object is still returned.
     */
    public WaitingInfo getStopInformation() {
        TaxiController taxi = SmartTaxiContext.getTaxi();

        WaitingInfo info = new WaitingInfo();
        try {
            info.WaitingSeconds = Helper.getInstance().getSecondsSince(_waitingTime);

            info.WaitingCost = 0;
            if (info.WaitingSeconds > freeWaitingTimeMin * 60)
                info.WaitingCost = TripCostProvider.GetCostForWaiting(taxi.getRateForCurrentOrder(), true, 1, info.WaitingSeconds - freeWaitingTimeMin * 60);

        } catch (Exception e) {
        }
        return info;
    }

    /**
     * onPlace reports its outcome through Success, Fail or InetError; updateGui runs right after
     * the call.
     */
    private void setOnPlaceButClick() {
        SmartTaxiContext.getTaxi().onPlace(this);
        updateGui();
    }

    /**
     * Clears the retry dialog; if the driver pressed on-board while the retry was pending,
     * boarding goes ahead now that the dialog field is null.
     */
    @Override
    public void Success() {
        if (onPlaceCommandProcessDialog != null) {
            onPlaceCommandProcessDialog.dismiss();
            onPlaceCommandProcessDialog = null;

            if (_onBoardPressed)
                onBoardClick();
        } else {
            onPlaceCommandProcessDialog = null;
        }
    }

    /**
     * Resets the taxi to Free with no current order, then shows CancelOrderActivity in place of
     * this screen.
     */
    @Override
    public void Fail(String msg) {

        TaxiController taxi = SmartTaxiContext.getTaxi();
        taxi.TaxiState = OrderState.Free;
        taxi.CurrentOrder = null;

        Intent intent = new Intent(this, CancelOrderActivity.class);
        this.startActivity(intent);
        this.finish();

    }

    /**
     * Creates the non-cancelable retry dialog only once, so repeated errors reuse it; it is not
     * shown here but by onBoardClick. After GlobalSettings.OnPlaceRepeatCommandTimeout ms on a new
     * thread, onPlace is sent again on the UI thread, so this cycle repeats until Success or Fail,
     * or until the taxi has left the on-place state (boarded, bad order, cancelled).
     */
    @Override
    public void InetError() {
        if (onPlaceCommandProcessDialog == null) {
            onPlaceCommandProcessDialog = new ProgressDialog(MapActivityOffline.this);
            onPlaceCommandProcessDialog.setMessage(getString(R.string.onplace_ineterror));
            onPlaceCommandProcessDialog.setCancelable(false);

        }

        // repeat the on-place command after a timeout
        ThreadHelper.runInNewThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt only shortens the wait; the retry still runs.
                    Thread.sleep(GlobalSettings.OnPlaceRepeatCommandTimeout);
                } catch (InterruptedException e) {
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (SmartTaxiContext.getTaxi().TaxiState == OrderState.OnPlaceWaitingForClient)
                            SmartTaxiContext.getTaxi().onPlace(MapActivityOffline.this);
                    }
                });
            }
        });

    }
}
