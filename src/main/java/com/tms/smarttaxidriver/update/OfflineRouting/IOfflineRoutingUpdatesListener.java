/*
 * Callbacks that OfflineRoutingUpdatesMonitor invokes for a new routing version, download start
 * and progress counts, installation, and the notifyCanRestartActivity signal.
 */
package com.tms.smarttaxidriver.update.OfflineRouting;

import com.tms.smarttaxidriver.data.VersionBaseInfo;

public interface IOfflineRoutingUpdatesListener {
    void OfflineRoutingNewVersionAvailable(VersionBaseInfo info);

    void OfflineRoutingUpdated();

    void StartToDownloadOfflineRoutingUpdates(String fileSize);

    void DownloadingOfflineRoutingUpdatesProgress(int fileSize, int downloadedSize);

    void CanUseOfflineRouting();
}
