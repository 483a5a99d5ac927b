/*
 * Callbacks that OfflineMapUpdatesMonitor invokes for a new map version, download start and
 * progress, installation, and the notifyCanRestartActivity signal.
 */
package com.tms.smarttaxidriver.update.OfflineMap;

import com.tms.smarttaxidriver.data.VersionBaseInfo;

public interface IOfflineMapsUpdatesListener {
    void OfflineMapNewVersionAvailable(VersionBaseInfo info);

    void OfflineMapUpdated();

    void StartToDownloadOfflineMapUpdates(String fileSize);

    void DownloadingOfflineMapUpdatesProgress(int fileSize, int downloadedSize);

    void CanUseOfflineMap();
}
