/*
 * A tariff for one category: flags for taking fares, base rates for system and street orders, and
 * time-of-day tables for initial cost, waiting and mileage. Times are compared as HHmmss integers,
 * which matches what TariffInitialCost.parse and the TariffsRanges constructor produce.
 */
package com.tms.smarttaxidriver.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Rate implements Cloneable {
    public int CategoryId;

    public boolean AllowTakeFareFromSystemOrders;
    public boolean AllowTakeFareFromStreetOrders;

    public Integer MasterCategoryId;
    public SingleRates FromSystem;
    public SingleRates FromStreet;

    public List<TariffInitialCost> InitialsCost;
    public List<TariffsRanges> WaitingRanges;
    public List<TariffsRanges> MileageRanges;

    /**
     * Returns the cost from the first window that contains the time, with both bounds inclusive,
     * or 0 when no window matches. A window whose From is larger than its To never matches.
     */
    public double GetInitialCost(Date time, boolean fromSystem)
    {
        int now = GetTimeAsInt(time);
        double res = 0;
        for (TariffInitialCost item : InitialsCost)
        {
            if (item.getFrom() <= now && item.getTo() >= now)
            {
                res = fromSystem ? item.getFromSystemCost() : item.getFromStreetCost();
                break;
            }
        }

        return res;
    }

    public List<TariffsRanges> GetWaitingRange(Date time, boolean streetOrder)
    {
        return GetRange(time, streetOrder, WaitingRanges);
    }

    public List<TariffsRanges> GetNextKmRange(Date time, boolean streetOrder)
    {
        return GetRange(time, streetOrder, MileageRanges);
    }

    /**
     * Unlike the initial cost, this returns every matching range, filtered by the street flag as
     * well. The result may be an empty list.
     */
    private List<TariffsRanges> GetRange(Date time, boolean streetOrder, List<TariffsRanges> ranges)
    {
        int now = GetTimeAsInt(time);
        List<TariffsRanges> res = new ArrayList<>();
        for (TariffsRanges item : ranges)
        {
            if (item.getFromStreet() == streetOrder && item.getFromTime() <= now && item.getToTime() >= now)
            {
                res.add(item);
            }
        }

        return res;
    }

    private int GetTimeAsInt(Date time)
    {
        // "14:05:09" becomes "140509" and then 140509, so comparing these numbers orders times
        // within one day.
        String timeAsString = new SimpleDateFormat("HH:mm:ss", Locale.US).format(time).replace(":", "");
        return Integer.valueOf(timeAsString, 10);
    }

    public Rate Clone() throws CloneNotSupportedException {
        // Object.clone is shallow, so the copy shares the same lists and SingleRates objects with
        // the original.
        return (Rate) super.clone();
    }
}
