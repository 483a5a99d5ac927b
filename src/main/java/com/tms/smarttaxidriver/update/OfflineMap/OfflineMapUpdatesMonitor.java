/*
 * Checks the server for the newest offline map version on an hourly alarm, and uses the status the
 * device has stored for that version to decide whether to ask the user, download and install, or
 * do nothing. All state is static: one listener list, one alarm receiver, the downloader that
 * startMonitor builds, and the flags isFirstCheck and isWorkingNow. Download start and progress
 * events flow from the downloader through downloadListener to the registered listeners.
 * startMonitor must run before restartMonitor or stop, because only startMonitor assigns
 * _downloader.
 */
package com.tms.smarttaxidriver.update.OfflineMap;

import com.tms.smarttaxidriver.data.OfflineData.OfflineDataDeviceInfo;
import com.tms.smarttaxidriver.data.OfflineData.OfflineDataUpdateVersionStatus;
import com.tms.smarttaxidriver.data.VersionBaseInfo;
import com.tms.smarttaxidriver.data.VersionInformationDto;
import com.tms.smarttaxidriver.network.ServerConnectionWrapper;
import com.tms.smarttaxidriver.update.AlarmReceiver;
import com.tms.smarttaxidriver.update.IDownloadManagerListener;
import com.tms.smarttaxidriver.update.UpdatesDownloader;
import com.tms.smarttaxidriver.utils.GlobalSettings;
import com.tms.smarttaxidriver.utils.Logger;
import com.tms.smarttaxidriver.utils.OfflineData.OfflineMapHelper;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OfflineMapUpdatesMonitor {
    /**
     * Used as the alarm identifier for both setAlarm and cancelAlarm, so a restart or stop cancels
     * exactly the alarm that startMonitor set.
     */
    private static final String Key = "OfflineMapUpdatesMonitor";

    /**
     * Every notify method reads this list. Duplicates are kept, so a listener added twice gets
     * each event twice, and removeUpdateListener drops only one of them.
     */
    private static List<IOfflineMapsUpdatesListener> _offlineMapsUpdatesListeners = new CopyOnWriteArrayList<IOfflineMapsUpdatesListener>();
    private static AlarmReceiver receiver = new AlarmReceiver();
    private static UpdatesDownloader _downloader;
    /**
     * Stays true until a check gets a server answer and ends without an exception, or until stop
     * runs. While it is true, a Forbidden or Asked version is offered to the user again.
     */
    private static boolean isFirstCheck = true;
    /**
     * Makes a check that arrives while another is running return at once, and makes restartMonitor
     * leave a running check alone.
     */
    private static boolean isWorkingNow = false;
    /**
     * The same instance is added in startMonitor and removed in restartMonitor and stop, so a
     * replaced downloader stops forwarding events to the listeners.
     */
    private static IDownloadManagerListener downloadListener = new IDownloadManagerListener() {
        @Override
        public void StartDownloadFiles(String fileSize) {
            notifyAboutUpdateDownloadStarted(fileSize);
        }

        @Override
        public void FilePartDownloaded(int fileSize, int downloadedSize) {
            notifyAboutUpdateFilePartDownloaded(fileSize, downloadedSize);
        }
    };

    public static void addUpdateListener(IOfflineMapsUpdatesListener listener) {
        _offlineMapsUpdatesListeners.add(listener);
    }

    public static void removeUpdateListener(IOfflineMapsUpdatesListener listener) {
        _offlineMapsUpdatesListeners.remove(listener);
    }

    public static void startMonitor() {
        // A new downloader is built on every start; restartMonitor has already detached the
        // listener from the previous one.
        _downloader = new UpdatesDownloader();
        _downloader.initialize(OfflineMapHelper.getInstance());
        _downloader.addDownloadsListener(downloadListener);

        Logger.Write("Starting " + Key);

        // Запускаем сразу, если это не первый заход
        if (!isFirstCheck)
            checkOfflineMapsUpdates();

        // 60 * 60 * 1000 is 3,600,000, one hour in milliseconds.
        receiver.setAlarm(SmartTaxiContext.appContext, new Runnable() {
            @Override
            public void run() {
                checkOfflineMapsUpdates();
            }
        }, GlobalSettings.OfflineDataCheckForUpdatesIntervalMinutes * 60 * 1000, Key);
    }

    /**
     * A restart requested while a check is running is dropped, not queued.
     */
    public static void restartMonitor() {
        if (!isWorkingNow) {
            _downloader.removeDownloadsListener(downloadListener);
            Logger.Write("Restarting " + Key);
            receiver.cancelAlarm(SmartTaxiContext.appContext, Key);
            startMonitor();
        }
    }

    private static void checkOfflineMapsUpdates() {
        if (isWorkingNow) // Re-entrant защита
            return;
        final String logTag = "offline maps";
        Logger.Write(Key + " for " + logTag + " has been successfully started");
        isWorkingNow = true;
        try {
            ServerConnectionWrapper scw = ServerConnectionWrapper.getInstance();
            VersionBaseInfo serverInfo = scw.getOfflineMapVersion();

            OfflineDataDeviceInfo deviceInfo = OfflineMapHelper.getInstance().getOfflineDataDeviceInfo();
            // A null answer returns before isFirstCheck is cleared, so the next check still counts
            // as the first. The finally block still resets isWorkingNow, but the closing log line
            // is skipped.
            if (serverInfo == null) {
                Logger.Write("Offline maps: " + "No information about " + logTag + " on server");
                return;
            } else {
                // For example, a version stored as Undefined is offered only if canDownloadUpdate
                // allows it. Offering it stores Asked, so the next hourly check takes the Asked
                // branch.
                OfflineDataUpdateVersionStatus status = deviceInfo.getVersionStatus(serverInfo.version);
                switch (status) {
                    case Undefined:
                        if (deviceInfo.canDownloadUpdate(serverInfo.version)) {
                            Logger.Write("Offline maps: Server version (%s) is available for download and we should ask user if he wants to download it", serverInfo.version);
                            notifyAboutUpdateAvailable(serverInfo);
                        } else {
                            Logger.Write("Offline maps: Server version (%s) is available for download but we decided it's too old for us", serverInfo.version);
                        }
                        break;
                    case Forbidden:
                        if (isFirstCheck) { // On the first check the user is asked again even if he has forbidden the version
                            Logger.Write("Offline maps: Server version (%s) is available for download and it has been forbidden by user. But it's first check - and we should ask user again", serverInfo.version);
                            notifyAboutUpdateAvailable(serverInfo);
                            break;
                        } else {
                            Logger.Write("Offline maps: Server version (%s) is available for download but it has been forbidden by user", serverInfo.version);
                        }
                        break;
                    case Asked:
                        Logger.Write("Offline maps: Server version (%s) is available for download but user is still thinking", serverInfo.version);
                        // Stays silent only when isAnswerAbsentCorrectTime holds and this is not
                        // the first check. Otherwise the user is asked again and Asked is written
                        // once more.
                        if (deviceInfo.isAnswerAbsentCorrectTime(serverInfo.version) && !isFirstCheck) {
                            // ничего не делаем
                        } else {
                            Logger.Write("Offline maps: User is thinking too long about downloading version %s - ask him again", serverInfo.version);
                            notifyAboutUpdateAvailable(serverInfo);
                        }
                        break;
                    case Allowed:
                        Logger.Write("Offline maps: Server version (%s) is available for download and user has given permission for download it -we're going to download it", serverInfo.version);
                        startDownloadingUpdate(serverInfo);
                        break;
                    case Installed:
                    case Corrupted:
                        Logger.Write("Offline maps: Server version (%s) status %s", serverInfo.version, status);
                        break;
                    default:
                        break;
                }
            }
            // Reached only after a non-null server answer with no exception, whether or not anyone
            // was notified.
            isFirstCheck = false;
        } catch (Exception e) {
            // Network and server failures stop here, so the alarm keeps running; isFirstCheck
            // stays unchanged after a failed check.
            Logger.Write("Offline maps: Exception while getting information from the server. Possible internet problems\n%s", e.getMessage());
        } finally {
            isWorkingNow = false;
        }
        Logger.Write("Offline maps: " + Key + " for " + logTag + " has been stopped");
    }

    /**
     * Asked is stored before listeners are called, so the version leaves Undefined or Forbidden
     * even when no listener is registered.
     */
    private static void notifyAboutUpdateAvailable(VersionBaseInfo version) {
        OfflineMapHelper.getInstance().setVersionUpdateStatus(version.version, OfflineDataUpdateVersionStatus.Asked);
        for (IOfflineMapsUpdatesListener listener : _offlineMapsUpdatesListeners) {
            listener.OfflineMapNewVersionAvailable(version);
        }
    }

    private static void notifyAboutUpdateDownloadStarted(String fileSize) {
        for (IOfflineMapsUpdatesListener listener : _offlineMapsUpdatesListeners) {
            listener.StartToDownloadOfflineMapUpdates(fileSize);
        }
    }

    private static void notifyAboutUpdateFilePartDownloaded(int fileSize, int downloadedSize) {
        for (IOfflineMapsUpdatesListener listener : _offlineMapsUpdatesListeners) {
            listener.DownloadingOfflineMapUpdatesProgress(fileSize, downloadedSize);
        }
    }

    /**
     * Returns early when the helper already lists the version as installed, so listeners hear
     * about each installed version only once.
     */
    private static void notifyAboutUpdateInstalled(String version) {
        if (OfflineMapHelper.getInstance().isInstalled(version))
            return;

        OfflineMapHelper.getInstance().updateInstalled(version);
        for (IOfflineMapsUpdatesListener listener : _offlineMapsUpdatesListeners) {
            listener.OfflineMapUpdated();
        }
    }

    /**
     * Returns true whenever the downloader reports the files as present, even if applyUpdates then
     * fails. Listeners hear of the install only when applyUpdates returns true.
     */
    private static boolean checkIfUpdatesAlreadyDownloaded(UpdatesDownloader downloader, VersionInformationDto info,
                                                           String version) {
        if (downloader.alreadyDownloaded(info)) {
            Logger.Write("Offline maps: " + "%s has already been downloaded", version);

            if (downloader.applyUpdates(version))
                notifyAboutUpdateInstalled(version);

            return true;
        }
        return false;
    }

    /**
     * Runs inside checkOfflineMapsUpdates, so isWorkingNow stays true until downloadUpdates
     * returns.
     */
    private static void startDownloadingUpdate(VersionBaseInfo update) {
        try {
            Logger.Write("Offline maps: " + "Starting to download version %s from server", update.version);
            if (OfflineMapHelper.getInstance().isInstalled(update.version)) {
                Logger.Write("Offline maps: " + "Version %s has already installed - no need install it again", update.version);
            } else {
                final VersionInformationDto info = ServerConnectionWrapper
                        .getInstance().getOfflineMapVersionInfo(update.version);

                // Files already on the device are applied without fetching them again. This step
                // runs before info is checked for null or empty files.
                if (checkIfUpdatesAlreadyDownloaded(_downloader, info, update.version))
                    return;

                if (info == null || info.files == null || info.files.length == 0) {
                    Logger.Write("Offline maps: " + "Version %s does not exist or has no files", update.version);
                    return;
                }

                // After a successful download, the same check applies the files and notifies the
                // listeners. Nothing here changes the stored status on failure, so the next check
                // tries again.
                if (_downloader.downloadUpdates(info, update.version))
                    checkIfUpdatesAlreadyDownloaded(_downloader, info, update.version);
            }
        } catch (Exception e) {
            // Errors are swallowed here, so a failed download still lets the caller clear
            // isFirstCheck.
            Logger.Write("Error occurred while startDownloadingUpdate. Version: %s. Error: %s", update.version, e.getMessage());
        }
    }

    /**
     * Because isFirstCheck becomes false, a later startMonitor checks at once and no longer
     * re-offers a Forbidden version. Listeners must register again.
     */
    public static void stop() {
        receiver.cancelAlarm(SmartTaxiContext.appContext, Key);

        _offlineMapsUpdatesListeners.clear();
        isFirstCheck = false;

        _downloader.removeDownloadsListener(downloadListener);
    }

    /**
     * Only forwards CanUseOfflineMap to each listener; no check or download state is read or
     * changed.
     */
    public static void notifyCanRestartActivity() {
        for (IOfflineMapsUpdatesListener listener : _offlineMapsUpdatesListeners) {
            listener.CanUseOfflineMap();
        }
    }
}
