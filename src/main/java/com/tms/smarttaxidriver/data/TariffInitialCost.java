/*
 * One initial-cost window of a tariff. It holds a time range as HHmmss integers and separate costs
 * for system and street orders, and is parsed from a slash-separated string.
 */
package com.tms.smarttaxidriver.data;

public class TariffInitialCost
{
    public int From;
    public int To;

    public double FromSystemCost;
    public double FromStreetCost;

    /**
     * "06:00:00/22:00:00/50/40" gives From 60000, To 220000, system cost 50.0 and street cost
     * 40.0. Anything other than exactly four parts, or any value that fails to parse, returns null
     * instead of throwing, so callers must check for null.
     */
    public static TariffInitialCost parse(String data) {
        TariffInitialCost item = new TariffInitialCost();
        String[] p = data.split("/");
        if (p.length != 4)
            return null;

        try
        {
            item.From = Integer.valueOf(p[0].replace(":",""), 10);
            item.To = Integer.valueOf(p[1].replace(":", ""), 10);

            // Double.valueOf always reads '.' as the decimal separator, whatever the device
            // locale.
            item.FromSystemCost = Double.valueOf(p[2]);
            item.FromStreetCost = Double.valueOf(p[3]);
        }
        catch(Exception ex)
        {
            return null;
        }

        return item;
    }

    public double getFromSystemCost()
    {
        return FromSystemCost;
    }

    public void setFromSystemCost(double value)
    {
        FromSystemCost = value;
    }

    public double getFromStreetCost()
    {
        return FromStreetCost;
    }

    public void setFromStreetCost(double value)
    {
        FromStreetCost = value;
    }

    public int getFrom()
    {
        return From;
    }

    public void setFrom(int value)
    {
        From = value;
    }

    public int getTo()
    {
        return To;
    }

    public void setTo(int value)
    {
        To = value;
    }
}
