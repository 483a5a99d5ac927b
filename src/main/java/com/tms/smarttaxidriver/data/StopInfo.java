/*
 * A count of stops and their total duration.
 */
package com.tms.smarttaxidriver.data;

public class StopInfo {
    public long StopsCount;
    public long StopsDuration;
}
