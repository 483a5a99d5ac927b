/*
 * One version's update status and the elapsed-realtime moment its record was created.
 */
package com.tms.smarttaxidriver.data.OfflineData;

public class OfflineDataUpdateVersion {
    public String Version;
    public OfflineDataUpdateVersionStatus Status;
    public long AskedTime;
}
