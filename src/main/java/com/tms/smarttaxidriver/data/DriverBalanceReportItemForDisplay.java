/*
 * One day's bucket built by DriverBalanceReport: the shared Date string and that day's entries in
 * input order.
 */
package com.tms.smarttaxidriver.data;

import java.util.ArrayList;

public class DriverBalanceReportItemForDisplay
{
    public String Date;
    public ArrayList<DriverBalanceReportItem> Items = new ArrayList<>();
}
