/*
 * Checks hourly for the newest offline routing version on the server, and picks an action from the
 * status the device keeps for that version: ask the user, download and install, or only log. One
 * static set of state drives it: the listener list, the alarm receiver, the downloader built by
 * startMonitor, and the flags isFirstCheck and isWorkingNow. Downloader events reach the routing
 * listeners through downloadListener. Call startMonitor first, because restartMonitor and stop use
 * the downloader that only startMonitor creates.
 */
package com.tms.smarttaxidriver.update.OfflineRouting;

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
import com.tms.smarttaxidriver.utils.OfflineData.OfflineRoutingHelper;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OfflineRoutingUpdatesMonitor {
    /**
     * The alarm is registered and cancelled under this name, and it also prefixes the start and
     * restart log lines.
     */
    private static final String Key = "OfflineRoutingUpdatesMonitor";

    /**
     * Holds listeners in insertion order with duplicates allowed; each notification calls every
     * entry in turn.
     */
    private static List<IOfflineRoutingUpdatesListener> offlineRoutingUpdatesListeners = new CopyOnWriteArrayList<>();
    private static AlarmReceiver receiver = new AlarmReceiver();
    private static UpdatesDownloader downloader;
    /**
     * Cleared only by a check that got a server answer and threw nothing, or by stop. Until then,
     * Forbidden and Asked versions are offered again.
     */
    private static boolean isFirstCheck = true;
    /**
     * Guards checkOfflineRoutingUpdates against overlapping runs and blocks restartMonitor while a
     * check is in progress.
     */
    private static boolean isWorkingNow = false;
    /**
     * Kept as one instance so it can be detached from an old downloader before startMonitor
     * attaches it to a new one.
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

    public static void addUpdateListener(IOfflineRoutingUpdatesListener listener) {
        offlineRoutingUpdatesListeners.add(listener);
    }

    public static void removeUpdateListener(IOfflineRoutingUpdatesListener listener) {
        offlineRoutingUpdatesListeners.remove(listener);
    }

    public static void startMonitor() {
        // Each start replaces the downloader, so its listeners must be detached from the old one
        // first, which restartMonitor does.
        downloader = new UpdatesDownloader();
        downloader.initialize(OfflineRoutingHelper.getInstance());
        downloader.addDownloadsListener(downloadListener);

        Logger.Write("Starting " + Key);

        // Запускаем сразу, если это не первый заход
        if (!isFirstCheck)
            checkOfflineRoutingUpdates();

        // The interval 60 * 60 * 1000 gives 3,600,000 milliseconds, one hour between checks.
        receiver.setAlarm(SmartTaxiContext.appContext, new Runnable() {
            @Override
            public void run() {
                checkOfflineRoutingUpdates();
            }
        }, GlobalSettings.OfflineDataCheckForUpdatesIntervalMinutes * 60 * 1000, Key);
    }

    /**
     * Ignored while isWorkingNow is true, so a restart never cancels the alarm in the middle of a
     * check.
     */
    public static void restartMonitor() {
        if (!isWorkingNow) {
            downloader.removeDownloadsListener(downloadListener);
            Logger.Write("Restarting " + Key);
            receiver.cancelAlarm(SmartTaxiContext.appContext, Key);
            startMonitor();
        }
    }

    private static void checkOfflineRoutingUpdates() {
        if (isWorkingNow) // Re-entrant защита
            return;
        final String logTag = "offline routing";
        Logger.Write(Key + " for " + logTag + " has been successfully started");
        isWorkingNow = true;
        try {
            ServerConnectionWrapper scw = ServerConnectionWrapper.getInstance();
            VersionBaseInfo serverInfo = scw.getOfflineRoutingVersion();

            OfflineDataDeviceInfo deviceInfo = OfflineRoutingHelper.getInstance().getOfflineDataDeviceInfo();
            // Returning here keeps isFirstCheck true and skips the final log line; isWorkingNow is
            // still reset in finally.
            if (serverInfo == null) {
                Logger.Write("Offline routing: " + "No information about " + logTag + " on server");
                return;
            } else {
                OfflineDataUpdateVersionStatus status = deviceInfo.getVersionStatus(serverInfo.version);
                // For example, a Forbidden version on the first check is offered again and stored
                // as Asked. On later checks a Forbidden version is only logged.
                switch (status) {
                    case Undefined:
                        if (deviceInfo.canDownloadUpdate(serverInfo.version)) {
                            Logger.Write("Offline routing: Server version (%s) is available for download and we should ask user if he wants to download it", serverInfo.version);
                            notifyAboutUpdateAvailable(serverInfo);
                        } else {
                            Logger.Write("Offline routing: Server version (%s) is available for download but we decided it's too old for us", serverInfo.version);
                        }
                        break;
                    case Forbidden:
                        if (isFirstCheck) { // On the first check the user is asked again even if he has forbidden the version
                            Logger.Write("Offline routing: Server version (%s) is available for download and it has been forbidden by user. But it's first check - and we should ask user again", serverInfo.version);
                            notifyAboutUpdateAvailable(serverInfo);
                            break;
                        } else {
                            Logger.Write("Offline routing: Server version (%s) is available for download but it has been forbidden by user", serverInfo.version);
                        }
                        break;
                    case Asked:
                        Logger.Write("Offline routing: Server version (%s) is available for download but user is still thinking", serverInfo.version);
                        // Asks again on the first check, or when isAnswerAbsentCorrectTime reports
                        // false; otherwise this branch does nothing beyond logging.
                        if (deviceInfo.isAnswerAbsentCorrectTime(serverInfo.version) && !isFirstCheck) {
                            // ничего не делаем
                        } else {
                            Logger.Write("Offline routing: User is thinking too long about downloading version %s - ask him again", serverInfo.version);
                            notifyAboutUpdateAvailable(serverInfo);
                        }
                        break;
                    case Allowed:
                        Logger.Write("Offline routing: Server version (%s) is available for download and user has given permission for download it - we're going to download it", serverInfo.version);
                        startDownloadingUpdate(serverInfo);
                        break;
                    case Installed:
                    case Corrupted:
                        Logger.Write("Offline routing: Server version (%s) status %s", serverInfo.version, status);
                        break;
                    default:
                        break;
                }
            }
            // Skipped by the null-answer return and by any exception, so only a completed check
            // ends the first-check behaviour.
            isFirstCheck = false;
        } catch (Exception e) {
            // Catching here lets the hourly alarm keep running after a failed server call.
            Logger.Write("Offline routing: Exception while getting information from the server. Possible internet problems\n%s", e.getMessage());
        } finally {
            isWorkingNow = false;
        }
        Logger.Write("Offline routing: " + Key + " for " + logTag + " has been stopped");
    }

    /**
     * Writing Asked first means later checks follow the Asked rules even when the list of
     * listeners is empty.
     */
    private static void notifyAboutUpdateAvailable(VersionBaseInfo version) {
        OfflineRoutingHelper.getInstance().setVersionUpdateStatus(version.version, OfflineDataUpdateVersionStatus.Asked);
        for (IOfflineRoutingUpdatesListener listener : offlineRoutingUpdatesListeners) {
            listener.OfflineRoutingNewVersionAvailable(version);
        }
    }

    private static void notifyAboutUpdateDownloadStarted(String fileSize) {
        for (IOfflineRoutingUpdatesListener listener : offlineRoutingUpdatesListeners) {
            listener.StartToDownloadOfflineRoutingUpdates(fileSize);
        }
    }

    private static void notifyAboutUpdateFilePartDownloaded(int fileSize, int downloadedSize) {
        for (IOfflineRoutingUpdatesListener listener : offlineRoutingUpdatesListeners) {
            listener.DownloadingOfflineRoutingUpdatesProgress(fileSize, downloadedSize);
        }
    }

    /**
     * If the helper already marks the version installed, neither the status write nor the
     * OfflineRoutingUpdated callbacks happen.
     */
    private static void notifyAboutUpdateInstalled(String version) {
        if (OfflineRoutingHelper.getInstance().isInstalled(version))
            return;

        OfflineRoutingHelper.getInstance().updateInstalled(version);
        for (IOfflineRoutingUpdatesListener listener : offlineRoutingUpdatesListeners) {
            listener.OfflineRoutingUpdated();
        }
    }

    /**
     * The result only says whether the files were present. A failed applyUpdates still returns
     * true, but no listener is told.
     */
    private static boolean checkIfUpdatesAlreadyDownloaded(UpdatesDownloader downloader, VersionInformationDto info,
                                                           String version) {
        if (downloader.alreadyDownloaded(info)) {
            Logger.Write("Offline routing: " + "%s has already been downloaded", version);

            if (downloader.applyUpdates(version))
                notifyAboutUpdateInstalled(version);

            return true;
        }
        return false;
    }

    /**
     * Order matters: skip installed versions, fetch the file list, reuse files already downloaded,
     * validate the list, download, then apply.
     */
    private static void startDownloadingUpdate(VersionBaseInfo update) {
        try {
            Logger.Write("Offline routing: " + "Starting to download version %s from server", update.version);
            if (OfflineRoutingHelper.getInstance().isInstalled(update.version)) {
                Logger.Write("Offline routing: " + "Version %s has already installed - no need install it again", update.version);
            } else {
                VersionInformationDto info = ServerConnectionWrapper
                        .getInstance().getOfflineRoutingVersionInfo(update.version);

                // Runs before the null and empty checks on info, so files already on the device
                // are applied without a new download.
                if (checkIfUpdatesAlreadyDownloaded(downloader, info, update.version))
                    return;

                if (info == null || info.files == null || info.files.length == 0) {
                    Logger.Write("Offline routing: " + "Version %s does not exist or has no files", update.version);
                    return;
                }

                // A true result makes the presence check apply the files and notify the listeners;
                // a false result leaves the status as it was, so the next hourly check retries.
                if (downloader.downloadUpdates(info, update.version))
                    checkIfUpdatesAlreadyDownloaded(downloader, info, update.version);
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so a failed download never ends the caller's check
            // with an exception.
            Logger.Write("Error occurred while startDownloadingUpdate. Version: %s. Error: %s", update.version, e.getMessage());
        }
    }

    /**
     * Cancels the alarm, drops every listener and turns off the first-check behaviour, so a later
     * startMonitor checks immediately.
     */
    public static void stop() {
        receiver.cancelAlarm(SmartTaxiContext.appContext, Key);

        offlineRoutingUpdatesListeners.clear();
        isFirstCheck = false;

        downloader.removeDownloadsListener(downloadListener);
    }

    /**
     * Forwards CanUseOfflineRouting to every registered listener and touches no other state.
     */
    public static void notifyCanRestartActivity() {
        for (IOfflineRoutingUpdatesListener listener : offlineRoutingUpdatesListeners) {
            listener.CanUseOfflineRouting();
        }
    }
}
