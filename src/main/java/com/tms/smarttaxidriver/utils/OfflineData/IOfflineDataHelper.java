/*
 * Defines where each kind of offline data is stored, how installs are checked, and how downloads
 * are split into parts.
 */
package com.tms.smarttaxidriver.utils.OfflineData;

public interface IOfflineDataHelper {

    String getUpdatesFolder();

    String getDataFullPath();

    String getDataFolder();

    boolean isInstalled(String version);

    String getDownloadPartitionCommand();

    long getUpdaterPartSizeBytes();
}
