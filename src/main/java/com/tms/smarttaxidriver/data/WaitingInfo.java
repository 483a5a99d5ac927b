/*
 * Plain holder for the waiting cost and the waiting time in seconds.
 */
package com.tms.smarttaxidriver.data;

public class WaitingInfo {
    public double WaitingCost;
    public long WaitingSeconds;
}
