/*
 * Initial cost, included kilometres and per-stop fee for one order source.
 */
package com.tms.smarttaxidriver.data;

public class SingleRates {
    public double InitialCost;
    public double KmIncluded;
    public double OneStopFee;
}
