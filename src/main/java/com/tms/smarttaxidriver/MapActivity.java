/*
 * Shows the driver's map while heading to or waiting for a client, following the taxi's position
 * and changing buttons and panels to match the taxi controller's TaxiState. onCreate builds the
 * map and buttons. A shared Timer then re-centres and rotates the map every two seconds and
 * reloads the route to the client on a configurable period. updateGui dispatches on TaxiState to
 * per-state methods that either reconfigure this screen or open another activity and finish. A
 * Handler runs a one-second countdown (updateInfo) for delivery time or waiting time; a null
 * handler means no countdown is running. The on-place command reports back through Success, Fail
 * and InetError, which retries and defers an on-board press behind a progress dialog.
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
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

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
import com.tms.smarttaxidriver.tasks.LoadRoutingTask;
import com.tms.smarttaxidriver.utils.FontManager;
import com.tms.smarttaxidriver.utils.GlobalSettings;
import com.tms.smarttaxidriver.utils.Helper;
import com.tms.smarttaxidriver.utils.Logger;
import com.tms.smarttaxidriver.utils.MapViewFactory;
import com.tms.smarttaxidriver.utils.MapViewOfflineFactory;
import com.tms.smarttaxidriver.utils.NewOrderSoundHelper;
import com.tms.smarttaxidriver.utils.OfflineData.OfflineMapHelper;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;
import com.tms.smarttaxidriver.utils.ThreadHelper;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MapActivity extends MenuActivityBase implements
        IOnPlaceCommandResultListener {
    private LinearLayout llAddress, llDestinationAddress, llAdressAndPhone;
    private RelativeLayout llPhone;
    private TextView twAddress, twDestinationAddress, twWaitingImage, twPhone, twMessage, twInetmsg;
    private TextView twWaiting;
    private RelativeLayout llWaiting;
    private MapView mapView;
    private MyLocationNewOverlay locationOverlay = null;
    private Button onTheBoardBut, onPlaceBut, falseOrderBut, btnMyPosition;
    private AlertListener alertListener;
    private Handler handler;
    private Runnable updateInfo;
    /**
     * Last scroll event seen by the map listener, used to ignore repeated events at the same
     * position.
     */
    ScrollEvent prevScrollEvent;
    /**
     * Delay in milliseconds between countdown ticks posted to the handler.
     */
    private final int UpdatePeriod = 1000;
    /**
     * Start time of waiting at the pickup, copied from onPlaceTimeExec and measured with
     * getSecondsSince.
     */
    private Long _waitingTime;
    /**
     * Free waiting allowance in minutes; it is multiplied by 60 wherever it is compared with
     * seconds.
     */
    private int freeWaitingTimeMin;
    /**
     * Non-null only after InetError; while it exists, onBoardClick shows it instead of boarding.
     */
    private ProgressDialog onPlaceCommandProcessDialog;
    /**
     * Paid waiting seconds beyond the free allowance, clamped at 0, saved to the controller when
     * the client boards.
     */
    private long CurrentPaidWaitingTime;
    /**
     * Records an on-board press so Success can repeat it once a retried on-place command is
     * confirmed.
     */
    private boolean _onBoardPressed;
    private Timer timer;
    /**
     * Last location that moved the map; a tick with equal coordinates does nothing.
     */
    Location prevLocation;
    /**
     * True while the map follows and rotates with the taxi; a user scroll clears it and the
     * my-position button sets it again.
     */
    private boolean isAutoRotating = true;
    private float lastDegrees = 0;
    /**
     * Makes the getLastKnowlocationV2 fallback run at most once per activity.
     */
    private boolean isFusionLocationReceived = false;
    /**
     * lastShowedTime and _isWaitingTimeShowed drive the five-second alternation between paid
     * waiting time and waiting cost.
     */
    private long lastShowedTime;
    private boolean _isWaitingTimeShowed;
    /**
     * Start time for the delivery countdown, taken from getTimeDeliveryOfCarSelected.
     */
    private long _timeDeliveryOfCar;
    // Set when the map is moved by the app itself, so the scroll listener does not stop auto-rotation
    private boolean autoChange = false;

    /**
     * Starts RegistrationIntentService only when Play services report SUCCESS; exceptions are
     * swallowed so onCreate carries on.
     */
    private void subscribe() {
        try {
            if (checkPlayServices()) {
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Any result code other than SUCCESS, or any exception, gives false.
     */
    private boolean checkPlayServices() {
        boolean result = false;

        try {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);

            if (resultCode != ConnectionResult.SUCCESS) {
                return false;
            }
            result = true;
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Passes this activity as the result listener, so the controller answers through Success,
     * Fail, InetError or CanUseOfflineMap; updateGui then shows whatever state the controller now
     * holds.
     */
    private void setOnPlaceButClick() {
        SmartTaxiContext.getTaxi().onPlace(this);
        updateGui();
    }

    private void onBoardClick() {
        // A dialog here means the on-place command is still being retried, so boarding waits;
        // Success calls this method again once the command is confirmed.
        if (onPlaceCommandProcessDialog != null) {
            onPlaceCommandProcessDialog.show();
        } else {
            // The paid waiting time is saved before onBoard so the meter can include it.
            SmartTaxiContext.getTaxi().SavePaidWaitingTimeWhenTaxiWasInOnPlaceStatus(CurrentPaidWaitingTime);

            SmartTaxiContext.getTaxi().onBoard();
            startActivity(new Intent(this, MeterActivity.class));
            finish();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_map);
        _onBoardPressed = false;

        // These two views are looked up before initMap and the timers because both touch them.
        twMessage = (TextView) findViewById(R.id.map_tw_msg);
        twInetmsg = (TextView) findViewById(R.id.map_tw_inetmsg);

        subscribe();

        // Failure during map or button setup is shown as a toast, and the activity stays open.
        try {
            initMap();
            initButtons();
        } catch (Exception e) {
            android.widget.Toast.makeText(this, e.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
        }

        // Runs on the UI thread every two seconds. While auto-rotating it sets autoChange before
        // setCenter so the scroll listener treats the resulting scroll as made by the app.
        // lastDegrees is the bearing the map was last turned to.
        final Runnable updater = () -> {
            if (SmartTaxiContext.getTaxi() != null) {
                Location location = SmartTaxiContext.getTaxi().getLastKnowlocation();
                if (location != null) {
                    if (prevLocation == null || location.getLatitude() != prevLocation.getLatitude() || location.getLongitude() != prevLocation.getLongitude()) {
                        prevLocation = location;
                        float degree = location.getBearing();
                        twMessage.setVisibility(View.INVISIBLE);

                        if (isAutoRotating) {
                            autoChange = true;
                            mapView.getController().setCenter(new GeoPoint(location));

                            // Rotation needs more than 3 degrees of change: last 90 and new 92
                            // leaves the map alone, while new 95 sets the orientation to -95.
                            if (Math.abs((double) lastDegrees - degree) > 3) {
                                // Turns the map opposite to the bearing so the direction of travel
                                // points up.
                                mapView.setMapOrientation(-degree);
                                lastDegrees = degree;
                            }
                        }
                    }
                } else {
                    // No location from the controller: the red message stays visible until a fix
                    // arrives.
                    twMessage.setVisibility(View.VISIBLE);
                    twMessage.setTextColor(getResources().getColor(R.color.red));


                    // The second location source is tried once; the flag is set even when it
                    // returns null, so it is never tried again.
                    if (!isFusionLocationReceived) {
                        location = SmartTaxiContext.getTaxi().getLastKnowlocationV2();
                        if (location != null) {
                            mapView.getController().setCenter(new GeoPoint(location));

                            if (Math.abs((double) lastDegrees - location.getBearing()) > 3) {
                                mapView.setMapOrientation(-location.getBearing());
                            }
                        }
                        isFusionLocationReceived = true;
                    }

                }
                twInetmsg.setTextColor(getResources().getColor(R.color.red));

            }
        };

        // Both tasks share one timer thread, and each hands its work to runOnUiThread because
        // views may only be touched on the UI thread.
        timer = new Timer();

        InetProvider.getInstance().addListener(inetListener);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(updater);
            }
        }, 100, 2000);

        // The period is configured in seconds and converted to milliseconds, e.g. 30 gives 30000;
        // a value of zero or less makes scheduleAtFixedRate throw IllegalArgumentException.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(updateRouting);
            }
        }, 1000, SmartTaxiContext.getTaxi().getDrawWayToClientEveryNSeconds() * 1000);

        // Sets the offline message from the provider's current state at startup instead of waiting
        // for an InetListener callback.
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

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setHardwareAccelerationOff() {
        mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Restarts the countdown if a handler exists, re-adds the alert listener removed in onPause
     * and re-runs updateGui so the screen matches any state change made while paused.
     */
    protected void onResume() {
        if (handler != null) {
            handler.postDelayed(updateInfo, UpdatePeriod);
        }
        super.onResume();
        locationOverlay.enableMyLocation();
        locationOverlay.enableFollowLocation();
        SmartTaxiContext.getTaxi().addAlertListener(alertListener);
        updateGui();
    }

    /**
     * Stops the overlay's location updates and detaches the alert listener; the Timer keeps
     * running and is cancelled only in onDestroy.
     */
    protected void onPause() {
        super.onPause();
        locationOverlay.disableMyLocation();
        locationOverlay.disableFollowLocation();
        SmartTaxiContext.getTaxi().removeListener(alertListener);
    }

    /**
     * Each callback posts its view change through runOnUiThread, so callers may invoke it from any
     * thread.
     */
    private final InetListener inetListener = new InetListener() {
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

    @Override
    protected void onDestroy() {
        // The countdown and the timer are stopped before the map is torn down, so no later tick
        // uses a detached map.
        if (handler != null) {
            handler.removeCallbacks(updateInfo);
            handler = null;
        }
        timer.cancel();

        mapView.getOverlays().clear();
        InetProvider.getInstance().removeListener(inetListener);
        SmartTaxiContext.getTaxi().removeListener(ordersListener);
        // The tile cache is cleared and the provider detached before mapView.onDetach releases the
        // view.
        MapTileProviderBase mapTileProviderBase = mapView.getTileProvider();
        mapTileProviderBase.clearTileCache();
        mapTileProviderBase.detach();
        mapView.onDetach();
        super.onDestroy();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onStart() {
        super.onStart();
        // The distance meter is started on every onStart.
        SmartTaxiContext.getTaxi().getDistanceMeter().start();
    }

    /**
     * Exit is offered only with no current and no next order; otherwise a toast explains that an
     * order is active.
     */
    private void tryToExit() {
        if (SmartTaxiContext.getTaxi().CurrentOrder == null && SmartTaxiContext.getTaxi().getNextOrder() == null) {
            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Helper.getInstance().clearNotifications(this);
                        Helper.getInstance().clearIconFromStatusBar();
                        finish();
                        SmartTaxiContext.getTaxi().exitFromApp();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            };
            AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.msg_exit_from_app).
                    setPositiveButton(R.string.txt_but_yes, dialogClickListener).setNegativeButton(R.string.txt_but_no, dialogClickListener).create();
            try {
                // The dialog must be shown before its message view can be found; any failure while
                // styling the text is only logged.
                dialog.show();
                TextView tv = (TextView) dialog.findViewById(android.R.id.message);
                tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                tv.setTypeface(SmartTaxiContext.fontLight);
            } catch (Exception ex) {
                android.util.Log.e("Error", ex.getMessage());
            }
        } else {
            android.widget.Toast.makeText(this, R.string.msg_have_active_order, android.widget.Toast.LENGTH_LONG).show();
        }
    }
    
    private void initMap() {
        try {

            // The activity started here is not followed by a return, so the online map is still
            // built below.
            if (OfflineMapHelper.getInstance().canUse()) {
                startActivity(new Intent(this, MapActivityOffline.class));
                finish();
            }

            mapView = MapViewFactory.createMapView(this);
            locationOverlay = new MyLocationNewOverlay(mapView);
            mapView.getOverlays().add(locationOverlay);
            locationOverlay.enableMyLocation();
            // The rotation gesture overlay is added but disabled, so finger rotation is blocked
            // and only the updater rotates the map.
            RotationGestureOverlay rotationGestureOverlay = new RotationGestureOverlay(this, mapView);
            mapView.getOverlays().add(rotationGestureOverlay);
            rotationGestureOverlay.setEnabled(false);
            // Zoom 18 is the initial level; centring waits for a known location.
            mapView.getController().setZoom(18);
            Location location = SmartTaxiContext.getTaxi().getLastKnowlocation();
            if (location != null) {
                mapView.getController().setCenter(new GeoPoint(location));
                twMessage.setVisibility(View.INVISIBLE);
            } else {
                twMessage.setVisibility(View.VISIBLE);
                twMessage.setTextColor(getResources().getColor(R.color.red));
            }

            // DelayedMapListener delivers scroll events after a 100 ms delay. An event at the same
            // x and y as the previous one is ignored. The first event only seeds prevScrollEvent. Any other
            // scroll not flagged by autoChange is taken as a user pan, which stops auto-rotation
            // and shows the unpressed button shape.
            mapView.setMapListener(new DelayedMapListener(new MapListener() {
                @Override
                public boolean onScroll(ScrollEvent e) {

                    if (prevScrollEvent != null) {
                        if (prevScrollEvent.getX() == e.getX() && prevScrollEvent.getY() == e.getY()) {
                            prevScrollEvent = e;
                            return false;
                        }

                        prevScrollEvent = e;

                        if (!autoChange) {
                            isAutoRotating = false;
                            btnMyPosition.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape));
                        }

                        // autoChange is cleared after each distinct scroll, so only one scroll is
                        // credited to an app-made move.
                        autoChange = false;
                    } else {
                        prevScrollEvent = e;
                    }


                    return false;
                }

                @Override
                public boolean onZoom(ZoomEvent e) {
                    return false;
                }
            }, 100));
        } catch (Exception ex) {
            Logger.Write(ex.toString());
        }
    }

    /**
     * Wires the buttons and panels, creates the alert listener that onResume registers, subscribes
     * to order events and draws the first state.
     */
    private void initButtons() {
        onTheBoardBut = (Button) findViewById(R.id.map_but_on_board);
        onPlaceBut = (Button) findViewById(R.id.map_but_on_place);
        falseOrderBut = (Button) findViewById(R.id.map_but_false_order);

        onTheBoardBut.setOnClickListener(butOnBoardListener);
        onPlaceBut.setOnClickListener(butOnPlaceListener);
        falseOrderBut.setOnClickListener(butFalseOrder);


        llAddress = (LinearLayout) findViewById(R.id.map_address_panel);
        llPhone = (RelativeLayout) findViewById(R.id.map_phone_panel);
        llDestinationAddress = (LinearLayout) findViewById(R.id.map_destinationaddress_panel);
        // The destination panel starts hidden; showOrderInfo shows it only while waiting at the
        // pickup.
        llDestinationAddress.setVisibility(View.GONE);

        llWaiting = (RelativeLayout) findViewById(R.id.map_ll_waiting);
        twWaiting = (TextView) findViewById(R.id.map_tw_waiting);
        twWaitingImage = (TextView) findViewById(R.id.map_img_waiting);
        FontManager.markAsIconContainer(twWaitingImage);

        twAddress = (TextView) findViewById(R.id.map_tw_address);
        twAddress.setOnClickListener(twAddressClick);
        twDestinationAddress = (TextView) findViewById(R.id.map_tw_destinationaddress);
        twPhone = (TextView) findViewById(R.id.map_tw_phone);
        FontManager.markAsIconContainer(findViewById(R.id.map_tw_addressicon));
        FontManager.markAsIconContainer(findViewById(R.id.map_tw_destinationaddressicon));
        FontManager.markAsIconContainer(findViewById(R.id.map_tw_phoneicon));
        llAdressAndPhone = (LinearLayout) findViewById(R.id.map_adress_and_phone_panel);

        btnMyPosition = (Button) findViewById(R.id.map_bnt_my_location);
        FontManager.markAsIconContainer(btnMyPosition);

        btnMyPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until the overlay has a fix; otherwise it re-centres, shows the
                // pressed shape and turns following back on, flagging the move as app-made.
                GeoPoint pos = locationOverlay.getMyLocation();

                if(pos != null) {
                    mapView.getController().setCenter(new GeoPoint(pos));
                    btnMyPosition.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_pressed));
                    isAutoRotating = true;
                    autoChange = true;
                }

            }
        });

        alertListener = AlertListenerFactory.create(this);
        SmartTaxiContext.getTaxi().addOrdersListener(ordersListener);
        updateGui();
    }

    private final View.OnClickListener butOnPlaceListener = new View.OnClickListener() {
        public void onClick(View v) {
            setOnPlaceButClick();
        }
    };

    /**
     * Tapping the address expands it to as many as 100 lines.
     */
    private final View.OnClickListener twAddressClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            twAddress.setMaxLines(100);
        }
    };

    private final View.OnClickListener butOnBoardListener = new View.OnClickListener() {
        public void onClick(View v) {

            // The flag is set before onBoardClick so a deferred boarding can be repeated from
            // Success.
            _onBoardPressed = true;
            onBoardClick();
        }
    };

    private final View.OnClickListener butFalseOrder = new View.OnClickListener() {
        public void onClick(View v) {
            // The chosen menu title is sent as the reason. The "another and chat" item sends an
            // empty reason and opens private messages instead of CancelOrderActivity; either way
            // this activity finishes.
            PopupMenu menu = new PopupMenu(MapActivity.this, falseOrderBut);

            menu.getMenuInflater().inflate(R.menu.menu_false_order_reason, menu.getMenu());
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    String title = item.getTitle().toString();
                    boolean chat = false;
                    if (item.getItemId() == R.id.falseorderreason_another_and_chat) {
                        chat = true;
                    }

                    if (chat) {
                        title = "";
                    }
                    SmartTaxiContext.getTaxi().badOrder(title);

                    Intent nextActivity = new Intent(MapActivity.this, chat ? PrivateMessagesActivity.class : CancelOrderActivity.class);

                    startActivity(nextActivity);

                    finish();
                    return true;
                }
            });
            menu.show();
        }
    };

    /**
     * NewOrdersAvailable only plays a sound, and removed orders are ignored here.
     */
    private final OrdersListener ordersListener = new OrdersListener() {
        @Override
        public void NewOrdersAvailable() {
            NewOrderSoundHelper.playSound();
        }

        @Override
        public void SomeOrdersWereRemoved() {
        }

        @Override
        public void OrderWasSetFromOperator() {
            // Runs on the UI thread because it touches views; the screen is refreshed only if the
            // controller already holds the assigned order.
            runOnUiThread(() -> {
                NewOrderSoundHelper.playSound();
                Helper.getInstance().createOrderNotification(MapActivity.this);
                if(SmartTaxiContext.getTaxi().CurrentOrder != null) {
                    Logger.Write("Order was set by operator. Starting to work with order");
                    updateGui();
                }
            });
        }

        @Override
        public void OrderWasCancelledFromOperator() {
            NewOrderSoundHelper.playSound();
            // The listener removes itself before the activity finishes, so later order events do
            // not reach a finished screen.
            SmartTaxiContext.getTaxi().removeListener(ordersListener);
            Intent intent = new Intent(MapActivity.this, CancelOrderByOperatorActivity.class);
            startActivity(intent);
            finish();
        }
    };

    public void onBackPressed() {
        tryToExit();
    }


    /**
     * Removes the last drawn route, hides every order control and panel, and stops any countdown.
     */
    private void updateGuiStateIsFree() {
        try {
            mapView.getOverlays().remove(LoadRoutingTask.getLastRoadOverlay());


            onTheBoardBut.setVisibility(View.GONE);
            onPlaceBut.setVisibility(View.GONE);
            falseOrderBut.setVisibility(View.GONE);
            llWaiting.setVisibility(View.GONE);
            showOrderInfo(false);
            stopToTrackWaitingTime();
        } catch (Exception e) {
            Logger.Write("updateGuiStateIsFree: ex-" + e.getMessage());
        }
    }

    /**
     * Timer-driven route refresh: it draws a route only while the state is GoingToClient and does
     * nothing if there is no controller.
     */
    private final Runnable updateRouting = new Runnable() {

        @Override
        public void run() {


            if (SmartTaxiContext.getTaxi() == null) {
                return;
            }

            OrderState state = SmartTaxiContext.getTaxi().TaxiState;
            if (state == OrderState.GoingToClient) {
                new LoadRoutingTask(MapActivity.this, mapView).execute();
            }

        }
    };


    private void updateGuiStateIsGoingToClient() {
        try {
            // If the delivery-time setup activity was opened, this activity is finishing, so no
            // views are touched.
            if (showActivityOfSetupTimeDeliveryOfCarIfNeed()) {
                return;
            }

            onTheBoardBut.setVisibility(View.GONE);
            onPlaceBut.setVisibility(View.VISIBLE);
            falseOrderBut.setVisibility(View.VISIBLE);
            llWaiting.setVisibility(View.GONE);
            showOrderInfo(true);
            // Loads the route at once instead of waiting for the first timer tick.
            new LoadRoutingTask(MapActivity.this, mapView).execute();
            stopToTrackWaitingTime();
            startToTrackTimeDeliveryOfCar();
        } catch (Exception e) {
            Logger.Write("updateGuiStateIsGoingToClient: ex-" + e.getMessage());
        }
    }

    /**
     * Counts down from the selected delivery time. Example: TimeDeliveryOfCar 10 gives 600 s;
     * after 650 s elapsed the panel shows 50 s in red as overtime. Without setup enabled or a
     * selected time, the panel is hidden.
     */
    private void startToTrackTimeDeliveryOfCar() {
        TaxiController taxiController = SmartTaxiContext.getTaxi();
        _timeDeliveryOfCar = taxiController.getTimeDeliveryOfCarSelected();
        if (taxiController.ShouldSetupTimeDeliveryOfCar
                && taxiController.CurrentOrder != null
                && taxiController.CurrentOrder.DeliveryTimeSelected) {
            final long selectedTimeDeliveryOfCar = taxiController.CurrentOrder.TimeDeliveryOfCar * 60; // Multiply by 60 to get result in seconds instead minutes

            updateInfo = new Runnable() {
                public void run() {
                    try {
                        twWaiting.invalidate();

                        final long currentTimeDeliveryOfCar = getTimeDeliveryInformation();
                        final long timeDeliveryOfCarLeft = selectedTimeDeliveryOfCar - currentTimeDeliveryOfCar;
                        if (timeDeliveryOfCarLeft > 0) {
                            twWaiting.setText(Helper.getInstance().TimeToString(timeDeliveryOfCarLeft));
                            twWaitingImage.setText(getString(R.string.fa_clock_o));
                            twWaiting.setTextColor(twPhone.getCurrentTextColor());
                        } else {
                            twWaiting.setText(Helper.getInstance().TimeToString(timeDeliveryOfCarLeft * -1));
                            twWaiting.setTextColor(getResources().getColor(R.color.red));
                        }
                        // Reposts through the field, so a newly assigned updateInfo takes over the
                        // running loop at the next tick.
                        handler.postDelayed(updateInfo, UpdatePeriod);
                    } catch (Exception ex) {
                        Logger.Write(ex.getMessage());
                    }
                }
            };

            // A new handler is created only when none exists, so an existing loop is not doubled.
            if (handler == null) {
                handler = new Handler();
                handler.postDelayed(updateInfo, 0);
            }

            llWaiting.setVisibility(View.VISIBLE);
        } else {
            llWaiting.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns true when it opened the setup activity. An exception, such as a missing current
     * order, is logged and gives false.
     */
    private boolean showActivityOfSetupTimeDeliveryOfCarIfNeed() {
        try {
            TaxiController taxiController = SmartTaxiContext.getTaxi();
            if (taxiController.ShouldSetupTimeDeliveryOfCar
                    && !taxiController.CurrentOrder.DeliveryTimeSelected) {
                Intent nextActivity = new Intent(MapActivity.this, SetupTimeDeliveryOfCarActivity.class);
                startActivity(nextActivity);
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

    private void updateGuiStateIsOnPlaceWaitingForClient() {
        try {
            onTheBoardBut.setVisibility(View.VISIBLE);
            onPlaceBut.setVisibility(View.GONE);
            falseOrderBut.setVisibility(View.VISIBLE);

            llWaiting.setVisibility(View.VISIBLE);

            showOrderInfo(true);
            // Stopping first sets handler to null, so startToTrackWaitTime creates a fresh handler
            // and starts its loop.
            stopToTrackWaitingTime();

            startToTrackWaitTime();
        } catch (Exception e) {
            Logger.Write("updateGuiStateIsOnPlaceWaitingForClient: ex-" + e.getMessage());
        }
    }

    /**
     * The meter screen handles the client-on-board state, so this one stops its countdown and
     * hands off.
     */
    private void updateGuiStateIsDrivingClientOnBoard() {
        try {
            stopToTrackWaitingTime();
            startActivity(new Intent(MapActivity.this, MeterActivity.class));
            finish();
        } catch (Exception e) {
            Logger.Write("updateGuiStateIsDrivingClientOnBoard: ex-" + e.getMessage());

        }
    }

    /**
     * A bad order waiting for confirmation is handled by CancelOrderActivity.
     */
    private void updateGuiStateIsBadOrderWaitingConfirmation() {
        try {
            stopToTrackWaitingTime();
            startActivity(new Intent(MapActivity.this, CancelOrderActivity.class));
            finish();
        } catch (Exception e) {
            Logger.Write("updateGuiStateIsBadOrderWaitingConfirmation: ex-" + e.getMessage());
        }
    }

    private void updateGui() {
        try {
            // Alert state takes priority over every order state.
            if (SmartTaxiContext.getTaxi().IsInAlertState) {
                startActivity(new Intent(MapActivity.this, AlertActivity.class));
                finish();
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
        } catch (Exception ex) {
            Logger.Write(ex.toString());
        }
    }

    /**
     * Removing callbacks and clearing handler lets the start methods post a new loop, and the text
     * colour is reset to match the phone text.
     */
    private void stopToTrackWaitingTime() {
        try {
            if (handler != null) {
                handler.removeCallbacks(updateInfo);
                handler = null;
            }
            llWaiting.setVisibility(View.INVISIBLE);
            twWaiting.setTextColor(twPhone.getCurrentTextColor());
        } catch (Exception ex) {
        }
    }

    /**
     * The destination is shown only while waiting at the pickup and when the order allows it. Menu
     * buttons are blocked while order info is shown. Exceptions, such as a missing current order,
     * are swallowed.
     */
    private void showOrderInfo(boolean show) {
        try {

            if (show) {
                TaxiController taxi = SmartTaxiContext.getTaxi();
                llAddress.setVisibility(View.VISIBLE);
                llPhone.setVisibility(View.VISIBLE);
                OrderInfo order = taxi.CurrentOrder;
                twAddress.setText(order.getFullAddress());
                twPhone.setText(order.Phone);

                llAdressAndPhone.setVisibility(View.VISIBLE);

                if (order.canUseDestinationAddress() && taxi.TaxiState == OrderState.OnPlaceWaitingForClient) {
                    twDestinationAddress.setText(order.getFullDestinationAddress());
                    llDestinationAddress.setVisibility(View.VISIBLE);
                } else {
                    llDestinationAddress.setVisibility(View.GONE);
                }

            } else {
                llAddress.setVisibility(View.INVISIBLE);
                llPhone.setVisibility(View.INVISIBLE);
                llDestinationAddress.setVisibility(View.GONE);
                llAdressAndPhone.setVisibility(View.GONE);
            }

            setBlockThreeMainMenuButtons(!show);
            setBlockChangeStatusHelpMenuButton(!show);

        } catch (Exception e) {
        }
    }


    /**
     * The countdown runs only when a positive free allowance exists and its use is enabled;
     * otherwise the panel is hidden.
     */
    private void startToTrackWaitTime() {
        TaxiController taxiController = SmartTaxiContext.getTaxi();
        _waitingTime = taxiController.onPlaceTimeExec;
        freeWaitingTimeMin = taxiController.FreeWaitingTime;

        if (freeWaitingTimeMin > 0 && taxiController.IsUseFreeWaitingTime) {
            updateInfo = new Runnable() {
                public void run() {

                    try {
                        twWaiting.invalidate();
                        WaitingInfo waitingInfo = getStopInformation();

                        // Example: a 5-minute allowance with 420 s waited gives 120 paid seconds;
                        // with 200 s waited it clamps to 0 and shows 100 s left.
                        CurrentPaidWaitingTime = waitingInfo.WaitingSeconds - freeWaitingTimeMin * 60;
                        CurrentPaidWaitingTime = CurrentPaidWaitingTime >= 0 ? CurrentPaidWaitingTime : 0;
                        // The cost is formatted with no decimal places and the currency code in
                        // upper case.
                        DecimalFormat df = new DecimalFormat(GlobalSettings.DecimalMask);
                        if (waitingInfo.WaitingSeconds >= freeWaitingTimeMin * 60) {
                            String waitingCost = String.format("%s %s", df.format(waitingInfo.WaitingCost), SmartTaxiContext.getTaxi().NationalCurrency.toUpperCase());

                            long currentTime = SystemClock.elapsedRealtime();
                            // Every 5 s the display flips: the paid time is shown with the clock
                            // icon, then the cost without it.
                            if (currentTime - lastShowedTime >= 5000) {
                                twWaitingImage.setVisibility(_isWaitingTimeShowed ? View.GONE : View.VISIBLE);
                                _isWaitingTimeShowed = !_isWaitingTimeShowed;
                                lastShowedTime = currentTime;
                            }
                            twWaiting.setText(_isWaitingTimeShowed ? Helper.getInstance().TimeToString(CurrentPaidWaitingTime) : waitingCost);
                        } else {
                            long timeToWaitLeft = freeWaitingTimeMin * 60 - waitingInfo.WaitingSeconds;
                            twWaiting.setText(Helper.getInstance().TimeToString(timeToWaitLeft));
                            twWaitingImage.setText(getString(R.string.fa_clock_o));
                        }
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

            llWaiting.setVisibility(View.VISIBLE);
        } else {
            llWaiting.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Cost is zero within the free allowance; beyond it, GetCostForWaiting prices only the paid
     * seconds. On an exception the WaitingInfo keeps its default fields.
     */
    public WaitingInfo getStopInformation() {
        TaxiController taxi = SmartTaxiContext.getTaxi();
        WaitingInfo waitingInfo = new WaitingInfo();
        try {
            waitingInfo.WaitingSeconds = Helper.getInstance().getSecondsSince(_waitingTime);

            waitingInfo.WaitingCost = waitingInfo.WaitingSeconds <= freeWaitingTimeMin * 60 ? 0 :
                    TripCostProvider.GetCostForWaiting(taxi.getRateForCurrentOrder(), true, 1, waitingInfo.WaitingSeconds - freeWaitingTimeMin * 60);
        } catch (Exception ex) {
        }
        return waitingInfo;
    }

    /**
     * Returns 0 on failure, which makes the delivery countdown show the full time remaining.
     */
    public long getTimeDeliveryInformation() {
        try {
            return Helper.getInstance().getSecondsSince(_timeDeliveryOfCar);
        } catch (Exception ex) {
        }
        return 0;
    }

    @Override
    public void CanUseOfflineMap() {
        // Switches to the offline map screen when the controller reports one can be used.
        startActivity(new Intent(this, MapActivityOffline.class));
        finish();
    }

    @Override
    public void Success() {
        // A dialog means the command succeeded only after an InetError retry; if the driver
        // pressed on board meanwhile, boarding runs now.
        if (onPlaceCommandProcessDialog != null) {
            onPlaceCommandProcessDialog.dismiss();
            onPlaceCommandProcessDialog = null;
            if (_onBoardPressed) {
                onBoardClick();
            }
        } else {
            onPlaceCommandProcessDialog = null;
        }
    }

    /**
     * Resets the controller to Free with no order before opening CancelOrderActivity.
     */
    @Override
    public void Fail(String reason) {
        TaxiController taxiController = SmartTaxiContext.getTaxi();
        taxiController.TaxiState = OrderState.Free;
        taxiController.CurrentOrder = null;
        startActivity(new Intent(MapActivity.this, CancelOrderActivity.class));
        finish();
    }

    @Override
    public void InetError() {
        // The non-cancellable dialog is created once but not shown here; it appears only if the
        // driver presses on board.
        if (onPlaceCommandProcessDialog == null) {
            onPlaceCommandProcessDialog = new ProgressDialog(this);
            onPlaceCommandProcessDialog.setMessage(getString(R.string.onplace_ineterror));
            onPlaceCommandProcessDialog.setCancelable(false);
        }
        // Retries onPlace after OnPlaceRepeatCommandTimeout on a new thread and posts the call to
        // the UI thread. Each retry can trigger InetError again, so retries continue until Success
        // or Fail, or until the taxi has left the on-place state (boarded, bad order, cancelled).
        ThreadHelper.runInNewThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt cuts the wait short, but the retry still happens.
                    Thread.sleep(GlobalSettings.OnPlaceRepeatCommandTimeout);
                } catch (InterruptedException e) {
                }
                MapActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (SmartTaxiContext.getTaxi().TaxiState == OrderState.OnPlaceWaitingForClient)
                            SmartTaxiContext.getTaxi().onPlace(MapActivity.this);
                    }
                });
            }
        });
    }
}
