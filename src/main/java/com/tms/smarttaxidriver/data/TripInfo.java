/*
 * Plain holder for a trip's distance, elapsed seconds and amount.
 */
package com.tms.smarttaxidriver.data;

public class TripInfo {
    public double Distance;
    public long Seconds;
    public double Amount;
}
