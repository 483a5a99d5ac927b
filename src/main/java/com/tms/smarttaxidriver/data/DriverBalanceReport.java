/*
 * Holds a balance report as a current-balance string and a flat list of entries. It regroups those
 * entries into one bucket per day for display.
 */
package com.tms.smarttaxidriver.data;

import java.util.ArrayList;

public class DriverBalanceReport
{
    public String CurrentBalance;

    public ArrayList<DriverBalanceReportItem> Items = new ArrayList<>();

    /**
     * Groups runs of consecutive entries whose Date strings are equal, so Items must already keep
     * each day's entries together. For dates A, A, B, A the result is A with two entries, B with
     * one, then A with one. With no items it still returns one bucket whose Date is null and whose
     * list is empty.
     */
    public ArrayList<DriverBalanceReportItemForDisplay> getReportFormattedData()
    {
        ArrayList<DriverBalanceReportItemForDisplay> data = new ArrayList<>();
        DriverBalanceReportItemForDisplay currentDay = new DriverBalanceReportItemForDisplay();

        for (DriverBalanceReportItem item : Items)
        {
            String currentDate = item.Date;

            if(currentDay.Date == null)
                currentDay.Date = currentDate;
            else if(!currentDay.Date.equals(currentDate)){

                // Укладку дня в "корзинку" предыдущего дня
                data.add(currentDay);
                // И фиксируем состояние текущей записи реестра как начало нового дня
                currentDay = new DriverBalanceReportItemForDisplay();
                currentDay.Date = currentDate;
            }

            currentDay.Items.add(item);
        }

        // Adds the last open bucket, which the loop itself never adds.
        data.add(currentDay);

        return data;
    }
}
