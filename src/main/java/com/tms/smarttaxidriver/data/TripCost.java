/*
 * Plain holder for a trip's distance cost, waiting cost and total.
 */
package com.tms.smarttaxidriver.data;

public class TripCost {
    public double KmCost;
    public double WaitingCost;
    public double TripCost;
}
