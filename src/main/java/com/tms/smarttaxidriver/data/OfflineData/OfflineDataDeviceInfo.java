/*
 * Tracks the app version installed on the device and one update record per version, holding its
 * status and the time the record was created. From these it answers whether a new version may be
 * downloaded and whether a version's record is still within five minutes of creation. Records are
 * matched by exact version string. setVersionUpdateStatus creates a record on first use, and
 * updateInstalled both marks a version Installed and makes it the device version.
 */
package com.tms.smarttaxidriver.data.OfflineData;

import android.os.SystemClock;
import android.text.TextUtils;

import com.tms.smarttaxidriver.utils.Helper;
import com.tms.smarttaxidriver.utils.VersionComparors;

import java.util.ArrayList;
import java.util.List;

public class OfflineDataDeviceInfo {

    public String VersionOnDevice;
    public List<OfflineDataUpdateVersion> Updates = new ArrayList<>();

    public OfflineDataDeviceInfo() {
        Updates.clear();
    }

    /**
     * Linear search by exact version string; gives Undefined when no record matches.
     */
    public OfflineDataUpdateVersionStatus getVersionStatus(String version) {
        OfflineDataUpdateVersionStatus versionStatus = OfflineDataUpdateVersionStatus.Undefined;

        for (OfflineDataUpdateVersion update: Updates) {
            if (update.Version.equals(version)) {
                versionStatus = update.Status;
                break;
            }
        }

        return versionStatus;
    }

    public  boolean canDownloadUpdate(String newVersion) {

        // With no known device version, any update may be downloaded.
        if (TextUtils.isEmpty(VersionOnDevice)) return true;

        // The same version is never downloaded again. Otherwise canDownload is true only when
        // CompareVersions(device, new) returns a negative value.
        boolean canDownload = !VersionOnDevice.equals(newVersion);

        if (canDownload) {
            int comparorResult = VersionComparors.CompareVersions(VersionOnDevice, newVersion);
            canDownload = comparorResult < 0;
        }

        return canDownload;
    }

    public void setVersionUpdateStatus(String version, OfflineDataUpdateVersionStatus status) {

        boolean updated = false;

        for (OfflineDataUpdateVersion update: Updates) {
            if (update.Version.equals(version)) {
                update.Status = status;
                updated = true;
                break;
            }
        }

        if (!updated) {
            OfflineDataUpdateVersion update = new OfflineDataUpdateVersion();
            update.Status = status;
            update.Version = version;
            // AskedTime is set only when the record is created, so later status changes keep the
            // original time.
            update.AskedTime = SystemClock.elapsedRealtime();
            Updates.add(update);
        }
    }

    public void updateInstalled(String version) {
        setVersionUpdateStatus(version, OfflineDataUpdateVersionStatus.Installed);
        VersionOnDevice = version;
    }

    /**
     * Gives true when no record exists for the version, or when its record is at most 300 seconds
     * old. It gives false once more than 300 seconds have passed since AskedTime.
     */
    public boolean isAnswerAbsentCorrectTime(String version) {
        boolean withinTime = true;

        for (OfflineDataUpdateVersion update: Updates) {
            if (update.Version.equals(version)) {

                long differenceInSeconds = Helper.getInstance().getSecondsSince(update.AskedTime);
                if (differenceInSeconds > 300) {  //5 minutes
                    withinTime = false;
                }

                break;
            }
        }

        return withinTime;
    }
}
