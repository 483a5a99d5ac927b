/*
 * Tracks and checks the offline routing data for the current taxi, in the same way as the map
 * helper but with its own preferences key, folder and part size. Install status for each version
 * lives in an OfflineDataDeviceInfo, stored as JSON in the shared preferences. That object is
 * cached in _info and dropped from the cache on each save. Status updates read the info, change it
 * and save it back. Because canUseData accepts any path, canUse here depends only on the file
 * existing and on the stored status of the version on the device.
 */
package com.tms.smarttaxidriver.utils.OfflineData;

import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tms.smarttaxidriver.data.OfflineData.OfflineDataDeviceInfo;
import com.tms.smarttaxidriver.data.OfflineData.OfflineDataUpdateVersionStatus;
import com.tms.smarttaxidriver.utils.GlobalSettings;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

import java.io.File;
import java.lang.reflect.Type;

public class OfflineRoutingHelper implements IOfflineDataHelper {

    private OfflineDataDeviceInfo _info;

    private static OfflineRoutingHelper _instance;

    public OfflineRoutingHelper() {
        _infoKey = "offlineroutingdeviceinfo";
    }

    /**
     * Static field set by the constructor; OfflineMapHelper has its own, so the two keep separate
     * records.
     */
    private static String _infoKey;

    public OfflineDataDeviceInfo getOfflineDataDeviceInfo() {

        if (_info != null)
            return _info;

        String infoData = SmartTaxiContext.sharedPreferences.getString(_infoKey, "");
        // When nothing is stored yet, a default is saved and a separate new object is returned
        // without caching, so changes to it are lost unless they are saved.
        if (TextUtils.isEmpty(infoData)) {
            this.saveOfflineDataDeviceInfo(new OfflineDataDeviceInfo());

            return new OfflineDataDeviceInfo();
        }

        Type type = new TypeToken<OfflineDataDeviceInfo>() {
        }.getType();
        Gson gson = new GsonBuilder().create();

        _info = gson.fromJson(infoData, type);

        return _info;
    }

    public void saveOfflineDataDeviceInfo(OfflineDataDeviceInfo info) {
        SharedPreferences.Editor editor = SmartTaxiContext.sharedPreferences.edit();
        Gson gson = new GsonBuilder().create();

        editor.putString(_infoKey, gson.toJson(info));

        editor.apply();

        // Forces the next getOfflineDataDeviceInfo call to parse the freshly written JSON instead
        // of using the cached object.
        _info = null;
    }

    public void updateInstalled(String version) {
        OfflineDataDeviceInfo info = this.getOfflineDataDeviceInfo();
        info.updateInstalled(version);
        this.saveOfflineDataDeviceInfo(info);
    }

    public void setVersionUpdateStatus(String version, OfflineDataUpdateVersionStatus status) {
        OfflineDataDeviceInfo info = this.getOfflineDataDeviceInfo();
        info.setVersionUpdateStatus(version, status);
        this.saveOfflineDataDeviceInfo(info);
    }

    public void setCurrentVersionAsCorrupted() {
        OfflineDataDeviceInfo info = this.getOfflineDataDeviceInfo();
        info.setVersionUpdateStatus(info.VersionOnDevice, OfflineDataUpdateVersionStatus.Corrupted);
        this.saveOfflineDataDeviceInfo(info);
    }

    public boolean canUse() {
        boolean canUseLocal = true;
        try {
            String route = this.getDataFullPath();

            canUseLocal = !TextUtils.isEmpty(route) && new File(route).exists();
            if (!canUseLocal) {
                return false;
            }

            canUseLocal = this.canUseData(route);

            if (!canUseLocal)
                return false;

            OfflineDataDeviceInfo info = this.getOfflineDataDeviceInfo();

            // Reached only when the file exists; the data is usable only when its version on the
            // device is recorded as Installed.
            canUseLocal = info.getVersionStatus(info.VersionOnDevice) == OfflineDataUpdateVersionStatus.Installed;
        } catch (Exception ex) {
            return false;
        }
        return canUseLocal;
    }

    public boolean isInstalled(String version) {
        OfflineDataDeviceInfo info = this.getOfflineDataDeviceInfo();
        OfflineDataUpdateVersionStatus status = info.getVersionStatus(version);
        return status == OfflineDataUpdateVersionStatus.Installed;
    }

    public static OfflineRoutingHelper getInstance() {
        if (_instance == null) {
            _instance = new OfflineRoutingHelper();
        }

        return _instance;
    }

    public String getDataFolder() {
        return Environment.getExternalStorageDirectory() + File.separator + "Android/data/com.tms.smarttaxi/files/routing";
    }

    public String getDataName() {
        return SmartTaxiContext.getTaxi().OfflineRoutingName;
    }

    public String getDataFullPath() {
        // No extension is added here, so the stored OfflineRoutingName is used as the file name as
        // it stands.
        return getDataFolder() + File.separator + getDataName();
    }

    @Override
    public String getUpdatesFolder() {
        return Environment.getExternalStorageDirectory() + File.separator + "Android/data/com.tms.smarttaxi/files/routing" + File.separator + "updates";
    }

    public boolean canUseData(String path) {
        // No content check is made for routing data, so any path passes.
        return true;
    }

    @Override
    public String getDownloadPartitionCommand() {
        return "offroutingfilepart";
    }

    @Override
    public long getUpdaterPartSizeBytes() {
        // 450 * 1024 = 460800 bytes per downloaded part.
        return GlobalSettings.OfflineRoutingUpdatePartSizeBytes;
    }
}
