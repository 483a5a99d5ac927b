/*
 * Keeps a running total of meters driven from fused location updates on a GoogleApiClient. start()
 * connects and keeps the total. onConnected requests high-accuracy fixes every 500 ms with
 * a 50 m minimum displacement and seeds lastKnowLocation with the cached fix, which the first
 * update only replaces. After that, every new fix adds its distance from the previous one and calls
 * taxiStartedToMoveAgain. pause() removes updates and
 * disconnects, stop() only disconnects, and neither clears the total.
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

public class DistanceMeterV2 implements IDistanceMeter, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Anchor for the next leg; it stays null until seeded, and a fix arriving while it is null or
     * the provider's cached fix adds no distance.
     */
    private Location lastKnowLocation;
    private boolean cachedFix;
    private double distance;
    private final String TAG = DistanceMeterV2.class.getCanonicalName();
    private long updateInterval = GlobalSettings.UpdateGpsPositionInterval;
    private float minDistance = GlobalSettings.GpsMinimalDistance;

    public DistanceMeterV2() {
        buildGoogleApiClient();
    }

    /**
     * Called from the constructor and again on connection failure; each call replaces
     * mGoogleApiClient, and an unavailable Play services result is only logged when it is
     * resolvable.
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

    /**
     * Unregisters only when the client is connected but disconnects in any case, so a call made
     * before onConnected also ends a pending connection.
     */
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
        // Example: a fix 80 m from the previous one adds 80.0, so 920.0 becomes 1000.0 and
        // getDistanceInKm returns 1.0.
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
        // Both values must be non-null to add a leg; a null fix changes nothing.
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
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(this.updateInterval);
        mLocationRequest.setSmallestDisplacement(this.minDistance);
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);
        // Read after the request is registered, so it overwrites lastKnowLocation with the cached
        // fix, possibly null, old or far away, that the first update only replaces.
        lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        cachedFix = true;
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Rebuilds the client without calling connect, so the new client stays idle until start()
        // runs again.
        buildGoogleApiClient();
    }
}
