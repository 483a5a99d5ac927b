/*
 * One balance entry: amount and currency, a debit flag, an order amount with an int flag beside
 * it, address, reason, display date and a long sort key.
 */
package com.tms.smarttaxidriver.data;

public class DriverBalanceReportItem
{
    public int Id;

    public long DateSort;
    public String Date;

    public double Amount;
    public String Currency;
    public double OrderAmount;

    public int HasOrderAmount;

    public String Address;
    public String Reason;

    public boolean IsDebit;
}
