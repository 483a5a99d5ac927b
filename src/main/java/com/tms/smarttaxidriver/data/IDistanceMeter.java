/*
 * Contract for a distance counter. It can be started, stopped and reset, read in raw units or
 * kilometres, and set directly, and it exposes its last known location.
 */
package com.tms.smarttaxidriver.data;

import android.location.Location;

public interface IDistanceMeter
{
    void start();
    void stop();
    void reset();

    double getDistance();
    double getDistanceInKm();
    void setDistance(double value);
    Location getLastKnowLocation();
}
