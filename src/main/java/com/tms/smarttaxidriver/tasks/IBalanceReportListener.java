/*
 * Receives the driver balance report once BalanceReportTask has fetched it.
 */
package com.tms.smarttaxidriver.tasks;

import com.tms.smarttaxidriver.data.DriverBalanceReport;

public interface IBalanceReportListener {

    void BalanceReportReceived(DriverBalanceReport balanceReport);
}
