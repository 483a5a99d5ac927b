/*
 * Sums the distance travelled, in meters, from fused location fixes delivered through a
 * GoogleApiClient. start() connects and keeps the total. onConnected registers a high-accuracy
 * request and seeds lastKnowLocation with the provider's cached fix, which the first update only
 * replaces. Each later onLocationChanged adds the straight-line distance from the previous fix and
 * tells the taxi it is moving again. pause() unregisters and disconnects
 * and keeps the total. All state lives in this instance and is
 * changed from the client callbacks.
 */
package com.tms.smarttaxidriver.meters;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.tms.smarttaxidriver.data.IDistanceMeter;
import com.tms.smarttaxidriver.utils.GlobalSettings;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

public class DistanceMeter implements IDistanceMeter, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Previous fix. It stays null until a connection seeds it or a first update arrives, and while
     * it is null or the provider's cached fix the next fix only replaces it and adds no distance.
     */
    private Location lastKnowLocation;
    private boolean cachedFix;
    private double distance;
    private final String TAG = DistanceMeterV2.class.getCanonicalName();
    private long updateInterval = GlobalSettings.UpdateGpsPositionInterval;
    /**
     * Smallest displacement in meters for a delivered update, so movement of less than 50 m from
     * the last delivered fix adds nothing until that threshold is crossed.
     */
    private float minDistance = GlobalSettings.GpsMinimalDistance;

    public DistanceMeter() {
        buildGoogleApiClient();
    }

    /**
     * Builds a new client on every call; the availability check only logs a user-resolvable error
     * code and never stops the build.
     */
    synchronized void buildGoogleApiClient() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int code = api.isGooglePlayServicesAvailable(SmartTaxiContext.appContext);

        if (code != ConnectionResult.SUCCESS && api.isUserResolvableError(code))
            Log.d(TAG, String.valueOf(code));

        mGoogleApiClient = new GoogleApiClient.Builder(SmartTaxiContext.appContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void start() {
        if (this.mGoogleApiClient != null) {
            this.mGoogleApiClient.connect();
        }
    }

    public void pause() {
        if (this.mGoogleApiClient != null) {
            if (this.mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(this.mGoogleApiClient, this);
            }
            this.mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void stop() {
        mGoogleApiClient.disconnect();
    }

    private void updateDistance(Location oldLocation, Location newLocation) {
        // Adds the straight-line meters between consecutive fixes. For example, fixes 120 m apart
        // raise 1500.0 to 1620.0, which getDistanceInKm reports as 1.62.
        distance += oldLocation.distanceTo(newLocation);
        SmartTaxiContext.getTaxi().taxiStartedToMoveAgain();
    }

    @Override
    public void reset() {
        distance = 0.0D;
    }

    @Override
    public double getDistance() {
        return this.distance;
    }

    @Override
    public double getDistanceInKm() {
        return this.distance / 1000.0D;
    }

    @Override
    public void setDistance(double distance) {
        this.distance = distance;
    }

    @Override
    public Location getLastKnowLocation() {
        return lastKnowLocation;
    }

    private void update(Location location) {
        if ((lastKnowLocation != null) && (location != null) && !cachedFix) {
            updateDistance(lastKnowLocation, location);
        }

        if (location != null) {
            lastKnowLocation = location;
            cachedFix = false;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, String.valueOf(location.getLatitude()));
        update(location);
    }

    @Override
    @SuppressLint({"MissingPermission"})
    public void onConnected(@Nullable Bundle bundle) {
        Log.d(TAG, "onConnected: ");
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(this.updateInterval);
        mLocationRequest.setFastestInterval(GlobalSettings.UpdateGpsPositionInterval);
        mLocationRequest.setSmallestDisplacement(this.minDistance);
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);
        // Runs after registering, so it replaces any earlier lastKnowLocation with the provider's
        // cached fix, which may be null, old or far away; the first update only replaces it.
        lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        cachedFix = true;
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "onConnectionSuspended: ");

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed: ");

        // Only replaces the client; nothing here reconnects it, so metering resumes only after
        // another start().
        buildGoogleApiClient();
    }
}
