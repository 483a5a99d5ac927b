/*
 * Base class for screens that carry the two menu fragments and react to offline map and offline
 * routing update events. onCreate adds the main and helper menu fragments and sets up static
 * notification builders. onStart registers the activity with both update monitors, and onStop and
 * onDestroy unregister it. For each data kind the flow runs from a new-version prompt, through a
 * progress notification, to a finished notification with a dialog that tells the monitor the
 * activity may be restarted. Each kind keeps its own fixed notification id, so every update
 * replaces the single entry for that kind.
 */
package com.tms.smarttaxidriver;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentTransaction;

import com.tms.smarttaxidriver.data.OfflineData.OfflineDataUpdateVersionStatus;
import com.tms.smarttaxidriver.data.VersionBaseInfo;
import com.tms.smarttaxidriver.fragments.HelperMenuFragment;
import com.tms.smarttaxidriver.fragments.MainMenuFragment;
import com.tms.smarttaxidriver.update.OfflineMap.IOfflineMapsUpdatesListener;
import com.tms.smarttaxidriver.update.OfflineMap.OfflineMapUpdatesMonitor;
import com.tms.smarttaxidriver.update.OfflineRouting.IOfflineRoutingUpdatesListener;
import com.tms.smarttaxidriver.update.OfflineRouting.OfflineRoutingUpdatesMonitor;
import com.tms.smarttaxidriver.utils.FileHelper;
import com.tms.smarttaxidriver.utils.GlobalSettings;
import com.tms.smarttaxidriver.utils.Helper;
import com.tms.smarttaxidriver.utils.Logger;
import com.tms.smarttaxidriver.utils.OfflineData.OfflineMapHelper;
import com.tms.smarttaxidriver.utils.OfflineData.OfflineRoutingHelper;

public abstract class MenuActivityBase extends SmartTaxiActivityBase implements IOfflineMapsUpdatesListener,
        IOfflineRoutingUpdatesListener {

    /**
     * Tags under which the fragments are added and later found again by the getters.
     */
    private final static String MAIN_MENU_FRAGMENT = "mainmenufreagment";
    private final static String HELPER_MENU_FRAGMENT = "helpermenufragment";
    /**
     * Static, so all instances share one manager and one builder per data kind, and the most
     * recent onCreate replaces them.
     */
    private static NotificationManager _notificationManager;

    /**
     * Reusing one fixed id per data kind makes each notify replace the same notification instead
     * of stacking new ones; maps and routing use different ids so their notifications stay apart.
     */
    private static final int _offlineMapDownloadNotificationId = 1000000;
    private static NotificationCompat.Builder _offlineMapDownloadNotification;

    private static final int _offlineRoutingDownloadNotificationId = 1000001;
    private static NotificationCompat.Builder _offlineRoutingDownloadNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        _offlineMapDownloadNotification = new NotificationCompat.Builder(this);
        _offlineRoutingDownloadNotification = new NotificationCompat.Builder(this);

        // commit() does not apply the transaction at once; it runs later on the main thread, after
        // the subclass has set a layout that must contain both container ids.
        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        tr.add(R.id.map_l_right_menu, new MainMenuFragment(), MAIN_MENU_FRAGMENT);
        tr.add(R.id.map_l_left_menu, new HelperMenuFragment(), HELPER_MENU_FRAGMENT);
        tr.commit();
    }

    /**
     * Returns null while no fragment with this tag has been added yet.
     */
    private MainMenuFragment getMainMenuFragment() {
        return (MainMenuFragment) getSupportFragmentManager().findFragmentByTag(MAIN_MENU_FRAGMENT);
    }

    private HelperMenuFragment getHelperMenuFragment() {
        return (HelperMenuFragment) getSupportFragmentManager().findFragmentByTag(HELPER_MENU_FRAGMENT);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration happens here and is undone in onStop, so monitor events reach only started
        // activities.
        Helper.getInstance().setButtonPanelWidth(this, GlobalSettings.RightMenuWindthInPersents);

        //offline updates
        OfflineMapUpdatesMonitor.addUpdateListener(this);
        OfflineRoutingUpdatesMonitor.addUpdateListener(this);
    }

    /**
     * Each blocking helper forwards to a menu fragment; any exception, including a null fragment
     * that has not been added yet, is logged and swallowed, so callers such as onStart in
     * subclasses cannot fail here.
     */
    public void setBlockMainMenuButtons(boolean enabled) {
        try {
            getMainMenuFragment().setAllButtonsBlock(enabled);
        } catch (Exception e) {
            Logger.Write("setBlockMainMenuButtons: " + e.getMessage());
        }
    }
    public void setBlockThreeMainMenuButtons(boolean enabled) {
        try {
            getMainMenuFragment().setThreeButtonsBlock(enabled);
        } catch (Exception e) {
            Logger.Write("setBlockThreeMainMenuButtons: " + e.getMessage());
        }
    }
    public void setBlockTwoMainMenuButtons(boolean enabled) {
        try {
            getMainMenuFragment().setTwoButtonsBlock(enabled);
        } catch (Exception e) {
            Logger.Write("setBlockTwoMainMenuButtons: " + e.getMessage());
        }
    }


    public void setBlockChangeStatusHelpMenuButton(boolean enabled) {
        try {
            getHelperMenuFragment().setBlockChangesStatusButton(enabled);
        } catch (Exception e) {
            Logger.Write("setBlockChangeStatusHelpMenuButton: " + e.getMessage());
        }
    }

    public void setBlockAllHelperButtons(boolean enabled) {
        try {
            getHelperMenuFragment().setBlockAllButtons(enabled);
        } catch (Exception e) {
            Logger.Write("setBlockAllHelperButtons: " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removal is repeated from onStop.
        OfflineMapUpdatesMonitor.removeUpdateListener(this);
        OfflineRoutingUpdatesMonitor.removeUpdateListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        OfflineMapUpdatesMonitor.removeUpdateListener(this);
        OfflineRoutingUpdatesMonitor.removeUpdateListener(this);
    }

    @Override
    public void CanUseOfflineMap() {
    }

    @Override
    public void OfflineMapNewVersionAvailable(final VersionBaseInfo info) {
        try {
            Context con = this;
            runOnUiThread(new Runnable() {
                public void run() {
                    String message = String.format(con.getString(R.string.offlinemap_updateavailable), info.fileSizeStr);
                    AlertDialog.Builder builder = new AlertDialog.Builder(con);
                    builder.setMessage(message).setTitle(con.getString(R.string.offlinemap_title)).setCancelable(false).setPositiveButton(
                            getString(R.string.offlinedata_updateavailable_download), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            MenuActivityBase.this.StartToDownloadOfflineMapUpdates(info.fileSizeStr);
                            OfflineMapHelper.getInstance().setVersionUpdateStatus(info.version,
                                    OfflineDataUpdateVersionStatus.Allowed);
                            Toast.makeText(con, con.getString(R.string.offlinemap_downloadstarted), Toast.LENGTH_LONG)
                                    .show();
                            OfflineMapUpdatesMonitor.restartMonitor();
                        }
                    });
                    builder.setNegativeButton(R.string.txt_but_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            OfflineMapHelper.getInstance().setVersionUpdateStatus(info.version,
                                    OfflineDataUpdateVersionStatus.Forbidden);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        } catch (Exception ex) {
            Logger.Write("SmartTaxiActivityBase: OfflineRoutingNewVersionAvailable(). Ex: %s", ex);
        }
    }

    @Override
    public void OfflineMapUpdated() {
        try {
            Context con = this;
            runOnUiThread(new Runnable() {
                public void run() {
                    _offlineMapDownloadNotification.setContentText(MenuActivityBase.this.getString(R.string.offlinemap_downloadOfflineMapNotificationFinished))
                            .setProgress(0, 0, false).setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(MenuActivityBase.this.getString(R.string.offlinemap_downloadOfflineMapNotificationTitle));
                    _notificationManager.notify(_offlineMapDownloadNotificationId, _offlineMapDownloadNotification.build());

                    AlertDialog.Builder builder = new AlertDialog.Builder(con);
                    builder.setMessage(con.getString(R.string.offlinemap_updatedownloaded)).setTitle(con.getString(R.string.offlinemap_title))
                            .setCancelable(false).setPositiveButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            OfflineMapUpdatesMonitor.notifyCanRestartActivity();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        } catch (Exception ex) {
            Logger.Write("SmartTaxiActivityBase: OfflineMapsUpdated(). Ex: %s", ex);
        }
    }

    @Override
    public void DownloadingOfflineMapUpdatesProgress(int fileSize, int downloadedSize) {
        // A downloaded size above the total is clamped so the bar never exceeds its maximum. For
        // example, fileSize 2048 and downloadedSize 2100 become 2048 of 2048, a full bar.
        if (downloadedSize > fileSize) {
            downloadedSize = fileSize;
        }
        // Both values are multiplied by 1024 before formatting, and this int product stays in
        // range only while the value is at most 2097151.
        String shortMessageForNotification = String.format(getString(R.string.offlinedata_downloadOfflineMapNotificationContent), FileHelper
                        .fileSizeToString(downloadedSize * 1024),
                FileHelper.fileSizeToString(fileSize * 1024));
        // Determinate bar with fileSize as maximum; notify under the same id updates the existing
        // notification.
        _offlineMapDownloadNotification.setProgress(fileSize, downloadedSize, false).setContentText(shortMessageForNotification)
                .setSmallIcon(R.drawable.ic_launcher).setContentTitle(getString(R.string.offlinemap_downloadOfflineMapNotificationTitle));
        _notificationManager.notify(_offlineMapDownloadNotificationId, _offlineMapDownloadNotification.build());
    }

    @Override
    public void StartToDownloadOfflineMapUpdates(String fileSize) {
        String shortMessageForNotification = String.format(getString(R.string.offlinedata_downloadOfflineMapNotificationContent),
                "0", fileSize);
        _offlineMapDownloadNotification.setContentTitle(getString(R.string.offlinemap_downloadOfflineMapNotificationTitle))
                .setContentText(shortMessageForNotification)
                .setSmallIcon(R.drawable.ic_launcher)
                .setProgress(1, 0, false);
        _notificationManager.notify(_offlineMapDownloadNotificationId, _offlineMapDownloadNotification.build());
    }

    @Override
    public void CanUseOfflineRouting() {

    }

    @Override
    public void OfflineRoutingNewVersionAvailable(final VersionBaseInfo info) {
        try {
            Context con = this;
            runOnUiThread(new Runnable() {
                public void run() {
                    String message = String.format(con.getString(R.string.offlinerouting_updateavailable), info.fileSizeStr);
                    AlertDialog.Builder builder = new AlertDialog.Builder(con);
                    builder.setMessage(message).setTitle(con.getString(R.string.offlinerouting_title)).setCancelable(false).setPositiveButton(
                            getString(R.string.offlinedata_updateavailable_download), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            MenuActivityBase.this.StartToDownloadOfflineRoutingUpdates(info.fileSizeStr);
                            OfflineRoutingHelper.getInstance().setVersionUpdateStatus(info.version,
                                    OfflineDataUpdateVersionStatus.Allowed);
                            Toast.makeText(con, con.getString(R.string.offlinerouting_downloadstarted), Toast.LENGTH_LONG)
                                    .show();
                            OfflineRoutingUpdatesMonitor.restartMonitor();
                        }
                    });
                    builder.setNegativeButton(R.string.txt_but_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            OfflineRoutingHelper.getInstance().setVersionUpdateStatus(info.version,
                                    OfflineDataUpdateVersionStatus.Forbidden);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        } catch (Exception ex) {
            Logger.Write("SmartTaxiActivityBase: OfflineRoutingNewVersionAvailable(). Ex: %s", ex);
        }
    }

    @Override
    public void OfflineRoutingUpdated() {
        try {
            Context con = this;

            runOnUiThread(new Runnable() {
                public void run() {
                    _offlineRoutingDownloadNotification.setContentText(MenuActivityBase.this.getString(R.string.offlinerouting_downloadOfflineMapNotificationFinished))
                            .setContentTitle(MenuActivityBase.this.getString(R.string.offlinerouting_downloadpNotificationTitle))
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setProgress(0, 0, false);
                    _notificationManager.notify(_offlineRoutingDownloadNotificationId, _offlineRoutingDownloadNotification.build());

                    AlertDialog.Builder builder = new AlertDialog.Builder(con);
                    builder.setMessage(con.getString(R.string.offlinerouting_updatedownloaded)).setTitle(con.getString(R.string.offlinerouting_title))
                            .setCancelable(false).setPositiveButton(
                            getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    OfflineRoutingUpdatesMonitor.notifyCanRestartActivity();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        } catch (Exception ex) {
            Logger.Write("SmartTaxiActivityBase: OfflineRoutingUpdated(). Ex: %s", ex);
        }
    }

    @Override
    public void StartToDownloadOfflineRoutingUpdates(String fileSize) {
        String shortMessageForNotification = String.format(getString(R.string.offlinedata_downloadOfflineMapNotificationContent),
                "0", fileSize);
        _offlineRoutingDownloadNotification.setContentTitle(getString(R.string.offlinerouting_downloadpNotificationTitle))
                .setContentText(shortMessageForNotification)
                .setSmallIcon(R.drawable.ic_launcher)
                .setProgress(1, 0, false);
        _notificationManager.notify(_offlineRoutingDownloadNotificationId, _offlineRoutingDownloadNotification.build());
    }

    @Override
    public void DownloadingOfflineRoutingUpdatesProgress(int fileSize, int downloadedSize) {
        // Same clamping as the map progress: a downloaded size beyond the total is cut back to the
        // total before formatting and drawing the bar.
        if (downloadedSize > fileSize) {
            downloadedSize = fileSize;
        }

        String shortMessageForNotification = String.format(getString(R.string.offlinedata_downloadOfflineMapNotificationContent), FileHelper
                        .fileSizeToString(downloadedSize * 1024),
                FileHelper.fileSizeToString(fileSize * 1024));
        _offlineRoutingDownloadNotification.setProgress(fileSize, downloadedSize, false)
                .setContentTitle(getString(R.string.offlinerouting_downloadpNotificationTitle))
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentText(shortMessageForNotification);
        // Notifies under the routing id, replacing the routing notification and leaving the map
        // one untouched.
        _notificationManager.notify(_offlineRoutingDownloadNotificationId, _offlineRoutingDownloadNotification.build());
    }
}
