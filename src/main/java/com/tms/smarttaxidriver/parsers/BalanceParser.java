/*
 * Builds a balance report from an "ok" reply whose second field is the current balance and whose
 * remaining fields are '$'-separated items. Any other status, a null or empty array, or an
 * exception yields null.
 */
package com.tms.smarttaxidriver.parsers;

import com.tms.smarttaxidriver.data.DriverBalanceReport;
import com.tms.smarttaxidriver.data.DriverBalanceReportItem;

public class BalanceParser {

    public DriverBalanceReport parse3231(String[] commands) {
        try {
            DriverBalanceReport report = new DriverBalanceReport();

            if (commands == null || commands.length == 0) {
                return null;
            }

            if (commands[0].equals("ok")) {
                report.CurrentBalance = commands[1];
                // Items that fail to parse come back null and are skipped, so one bad item does
                // not discard the whole report.
                for (int i = 2; i < commands.length; i++) {
                    DriverBalanceReportItem rItem = parseBalanceItem(commands[i]);
                    if (rItem != null) {
                        report.Items.add(rItem);
                    }
                }
            } else {
                return null;
            }

            return report;
        } catch (Exception e) {
            return null;
        }
    }

    private DriverBalanceReportItem parseBalanceItem(String command) {
        try {
            // '$' is escaped because split takes a regex, where it is an end anchor.
            String[] parts = command.split("\\$");
            DriverBalanceReportItem rItem = new DriverBalanceReportItem();

            rItem.Id = Integer.parseInt(parts[0]);
            rItem.Date = parts[1];
            rItem.IsDebit = parts[2].equals("1");
            rItem.Amount = parseAmount(parts[3]);
            rItem.Reason = parts[4];
            rItem.Address = parts[5];
            rItem.Currency = parts[6];
            rItem.DateSort = Long.parseLong(parts[7]);
            rItem.HasOrderAmount = Integer.parseInt(parts[8]);
            // split drops trailing empty strings, so an item ending in "$" has only nine parts and
            // OrderAmount keeps its default.
            if (parts.length <= 9 || parts[9] == null || parts[9].equals("")) {
            } else {
                rItem.OrderAmount = parseAmount(parts[9]);
            }

            return rItem;
        } catch (Exception e) {
        }

        return null;
    }

    private double parseAmount(String item) {
        try {
            // Tries the text as-is, then with commas turned into dots, e.g. "12,50" gives 12.5; 0
            // is returned when no attempt parses.
            return Double.parseDouble(item);
        } catch (Exception e) {
            try {
                return Double.parseDouble(item.replace(",", "."));
            } catch (Exception e1) {
                try {
                    return Double.parseDouble(item.replace(".", ","));
                } catch (Exception e2) {
                }
            }
        }

        return 0;
    }
}
