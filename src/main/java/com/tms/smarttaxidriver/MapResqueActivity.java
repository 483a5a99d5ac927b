/*
 * Shows a map for a driver who is taking part in another taxi's rescue alert and keeps it in step
 * with that alert until it ends. A timer rotates the map to the GPS bearing every two seconds. A
 * background loop in resque polls the taxi every ten seconds, stores the alert coordinates in
 * alertLatitude and alertLongitude, and posts updateAlertInfo to the UI thread. That runnable
 * redraws the alert marker and route, or opens AlertResolvedActivity once participation has ended.
 * The alert listener is added in onResume and removed in onPause, and onResume starts polling
 * through updateGui; an InetProvider listener shows or hides the no-internet label.
 */
package com.tms.smarttaxidriver;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tms.smarttaxidriver.controllers.AlertListener;
import com.tms.smarttaxidriver.data.MutableDouble;
import com.tms.smarttaxidriver.providers.InetListener;
import com.tms.smarttaxidriver.providers.InetProvider;
import com.tms.smarttaxidriver.tasks.LoadRoutingTask;
import com.tms.smarttaxidriver.utils.Logger;
import com.tms.smarttaxidriver.utils.MapViewFactory;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;
import com.tms.smarttaxidriver.utils.ThreadHelper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MapResqueActivity extends MenuActivityBase {
    private MapView mapView;
    private ImageButton butCenter;
    private TextView twMessage;
    private TextView inetMessage;
    private TextView alertInfo;

    private MyLocationNewOverlay locationOverlay = null;

    private SensorManager sensorManager;
    private Timer timer;
    /**
     * Overwritten in onCreate according to whether a magnetic field sensor exists; it gates map
     * rotation in the timer and the icon chosen by the centre button.
     */
    private boolean isAutoRotating = true;
    /**
     * Bearing the map was last turned to; a new bearing is compared with it to decide whether to
     * rotate.
     */
    private float lastDegrees=0;
    private RotationGestureOverlay rotationGestureOverlay;
    private ItemizedIconOverlay<OverlayItem> alertOverlay;

    private AlertDialog statusDialog;
    /**
     * Written by the polling thread in resque and by the alert listener, read on the UI thread by
     * updateAlertInfo when it places the marker.
     */
    private double alertLatitude;
    private double alertLongitude;
    /**
     * Counts the polling loops started by resque; a loop ends once a newer one has started or the
     * screen is destroyed.
     */
    private volatile int resqueRun;
    /**
     * Only UpdateAlertInfo has an effect: it stores the coordinates, and the next run of
     * updateAlertInfo draws them.
     */
    private AlertListener alertListener = new AlertListener() {

        @Override
        public void AlertReceived(int alertId, String boardNumber, double latitude, double longitude) {
        }

        @Override
        public void AlertFinish(int alertId, String boardNumber, double latitude, double longitude) {
        }

        @Override
        public void UpdateAlertInfo(int alertId, String boardNumber, double latitude, double longitude) {
            alertLatitude = latitude;
            alertLongitude = longitude;
        }
    };

    private Runnable updateAlertInfo = new Runnable() {
        @Override
        public void run() {
            // An id below 1 means the taxi no longer takes part in the alert: the marker is
            // removed, AlertResolvedActivity is opened and this screen closes.
            if (SmartTaxiContext.getTaxi().ParticipateInResqueAlertId < 1) {
                mapView.getOverlays().remove(alertOverlay);
                Intent commandIntent = new Intent(MapResqueActivity.this, AlertResolvedActivity.class);
                MapResqueActivity.this.startActivity(commandIntent);
                finish();
            } else {
                final String boardNumber = SmartTaxiContext.getTaxi().ParticipateInResqueAlertBoardNumber;
                String info = String.format(getString(R.string.board_help_request), boardNumber);
                alertInfo.setText(info.toUpperCase(Locale.US));
                final ArrayList<OverlayItem> items = new ArrayList<>();
                GeoPoint alertPosition = new GeoPoint(alertLatitude, alertLongitude);
                items.add(new OverlayItem(boardNumber, boardNumber, alertPosition));
                // The old overlay is removed before the new one is added, so only one alert marker
                // is ever on the map; on the first run alertOverlay is still null and the remove
                // finds nothing.
                mapView.getOverlays().remove(alertOverlay);
                alertOverlay = new ItemizedIconOverlay<>(MapResqueActivity.this, items, null);
                mapView.getOverlays().add(alertOverlay);
                // A new routing task is started on every poll, so the route is recomputed from the
                // latest alert position.
                new LoadRoutingTask(MapResqueActivity.this, mapView).execute(alertPosition);
            }
        }
    };

    private InetListener inetListener = new InetListener() {

        @Override
        public void InetUnavalable() {
            // Views are changed only inside runOnUiThread, so these callbacks can arrive on any
            // thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    inetMessage.setVisibility(View.VISIBLE);
                    inetMessage.setTextColor(getResources().getColor(R.color.red));
                }
            });
        }

        @Override
        public void InetAvailable() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    inetMessage.setVisibility(View.INVISIBLE);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // Remove title bar

        setContentView(R.layout.activity_map_resque);

        // The message views are looked up before initMap, because initMap already sets twMessage's
        // visibility and colour.
        twMessage = (TextView) findViewById(R.id.map_resque_message);
        twMessage.setVisibility(View.INVISIBLE);
        alertInfo = (TextView) findViewById(R.id.map_resque_info);
        alertInfo.setTypeface(SmartTaxiContext.fontRegular);

        inetMessage = (TextView) findViewById(R.id.map_inet_message);
        inetMessage.setVisibility(View.INVISIBLE);

        initMap();
        initButtons();

        // ORIENTATION PROVIDER
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Auto-rotation is enabled only on devices that report a magnetic field sensor.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
            isAutoRotating = true;
        } else {
            isAutoRotating = false;
        }
        // Create timers for rotating map
        final Runnable updater = new Runnable() {
            @Override
            public void run() {
                Location location = SmartTaxiContext.getTaxi().getLastKnowlocation();
                if (location != null) {
                    float degrees = location.getBearing();
                    twMessage.setVisibility(View.INVISIBLE);
                    // rotate the map
                    if (isAutoRotating) {
                        if (Math.abs((double) lastDegrees - degrees) > 3.0) {
                            mapView.setMapOrientation(degrees);
                            lastDegrees = degrees;
                        }
                    }
                } else {
                    // no location to process - display hint text
                    twMessage.setVisibility(View.VISIBLE);
                    twMessage.setTextColor(getResources().getColor(R.color.red));
                }
            }
        };

        // The timer thread first fires after 100 ms and then every 2000 ms, posting the updater to
        // the UI thread because it touches views; onDestroy cancels it.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(updater);
            }
        }, 100, 2000);

        InetProvider.getInstance().addListener(inetListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location tracking and the alert listener are switched on here and off in onPause, so
        // they stay active only while the screen is in the foreground.
        locationOverlay.enableMyLocation();
        locationOverlay.enableFollowLocation();
        SmartTaxiContext.getTaxi().addAlertListener(alertListener);
        // Every resume checks the rescue state again and may start polling or leave for
        // AlertActivity.
        updateGui();
    }

    /**
     * The screen is left only through updateAlertInfo or updateGui, which open another activity
     * and call finish.
     */
    @Override
    public void onBackPressed() {
        // Back press is ignored
    }

    @Override
    protected void onPause() {
        super.onPause();
        // when the app goes to background - deactivating
        // location updates
        locationOverlay.disableMyLocation();
        locationOverlay.disableFollowLocation();
        SmartTaxiContext.getTaxi().removeListener(alertListener);
    }

    @Override
    protected void onDestroy() {
        // Overlays are cleared and the timer cancelled before super.onDestroy, so no further ticks
        // rotate a destroyed map.
        mapView.getOverlays().clear();
        timer.cancel();
        InetProvider.getInstance().removeListener(inetListener);
        resqueRun++;
        super.onDestroy();
    }

    /**
     * Builds the map through MapViewFactory, adds the own-location overlay and a disabled
     * rotation-gesture overlay, sets zoom 17, and centres on the last known location or shows the
     * red hint when there is none.
     */
    private void initMap() {
        mapView = MapViewFactory.createMapView(this);
        // map own location
        locationOverlay = new MyLocationNewOverlay(mapView);
        mapView.getOverlays().add(locationOverlay);
        locationOverlay.enableMyLocation();

        rotationGestureOverlay = new RotationGestureOverlay(this, mapView);
        mapView.getOverlays().add(this.rotationGestureOverlay);
        // Gesture rotation is disabled, so the map's orientation changes only through the timer's
        // bearing updates.
        rotationGestureOverlay.setEnabled(false);
        mapView.getController().setZoom(17);

        if (SmartTaxiContext.getTaxi().getLastKnowlocation() == null) {
            twMessage.setVisibility(View.VISIBLE);
            twMessage.setTextColor(getResources().getColor(R.color.red));
        } else {
            twMessage.setVisibility(View.INVISIBLE);
            mapView.getController().setCenter(new GeoPoint(SmartTaxiContext.getTaxi().getLastKnowlocation()));
        }
    }

    private void initButtons() {
        butCenter = (ImageButton) findViewById(R.id.map_but_center);
        // The button starts hidden, so its click handler takes effect only once something makes it
        // visible.
        butCenter.setVisibility(View.GONE);
        butCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With auto-rotation the button shows the lock-on icon and recentres on the
                // current fix if one exists; without it, it only shows the lock-off icon.
                if (isAutoRotating) {
                    butCenter.setImageResource(R.drawable.lockon);
                    GeoPoint current = locationOverlay.getMyLocation();
                    if (current != null) {
                        mapView.getController().setCenter(current);
                    }
                } else {
                    butCenter.setImageResource(R.drawable.lockoff);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs after super.onStart and disables the menu fragments' buttons on this screen.
        setBlockThreeMainMenuButtons(false);
        setBlockAllHelperButtons(false);
    }

    /**
     * Starts a background loop that keeps calling resque for the current alert id, which is read
     * again on each pass; it replaces any loop started before. While it returns true, the
     * coordinates it fills in are copied to the fields, the UI is refreshed and the thread sleeps
     * ten seconds. When it returns false, one last post lets updateAlertInfo act on the final
     * state, for example opening AlertResolvedActivity once the id has dropped below 1.
     */
    private void resque() {
        final int alertId = SmartTaxiContext.getTaxi().ParticipateInResqueAlertId;
        final String boardNumber = SmartTaxiContext.getTaxi().ParticipateInResqueAlertBoardNumber;
        Logger.Write("Participating in alert id %d board number %s", alertId,
                boardNumber);
        final int loop = ++resqueRun;
        ThreadHelper.runInNewThread(new Runnable() {
            @Override
            public void run() {
                final MutableDouble latitude = new MutableDouble();
                final MutableDouble longitude = new MutableDouble();
                while (loop == resqueRun && SmartTaxiContext.getTaxi().resque(SmartTaxiContext.getTaxi().ParticipateInResqueAlertId, latitude,
                        longitude)) {
                    alertLatitude = latitude.getValue();
                    alertLongitude = longitude.getValue();
                    runOnUiThread(updateAlertInfo);
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (loop == resqueRun)
                    runOnUiThread(updateAlertInfo);
            }
        });
    }

    /**
     * A positive participation id starts polling; otherwise, if the taxi is itself in alert state,
     * AlertActivity replaces this screen; in any other case nothing happens.
     */
    private void updateGui() {
        if (SmartTaxiContext.getTaxi().ParticipateInResqueAlertId > 0) {
            resque();
        } else if (SmartTaxiContext.getTaxi().IsInAlertState) {
            startActivity(new Intent(this, AlertActivity.class));
            finish();
        }
    }
}
