/*
 * Tracks and checks the offline vector map file for the current taxi. Install status for each
 * version is kept in an OfflineDataDeviceInfo, stored as JSON in the shared preferences under this
 * class's key. That object is cached in _info and dropped from the cache on every save, so the
 * next read parses the stored copy again. Status changes follow one pattern: read the info, change
 * it, save it. canUse combines three checks: the file exists on disk, the mapsforge reader can
 * open it, and the stored status of the version on the device is Installed.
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

import org.mapsforge.map.reader.MapFile;

public class OfflineMapHelper implements IOfflineDataHelper {

    /**
     * Cached parsed info; null means the next getOfflineDataDeviceInfo call reads the preferences
     * again.
     */
    private OfflineDataDeviceInfo _info;

    private static OfflineMapHelper _instance;

    public OfflineMapHelper() {
        _infoKey = "offlinemapdeviceinfo";
    }

    /**
     * Static, but assigned by the constructor, so it holds the preferences key only once an
     * instance has been built.
     */
    private static String _infoKey;

    public OfflineDataDeviceInfo getOfflineDataDeviceInfo() {

        if (_info != null)
            return _info;

        String infoData = SmartTaxiContext.sharedPreferences.getString(_infoKey, "");
        // When nothing is stored yet, a default is saved and a separate fresh object is returned.
        // That object is not cached, so edits to it persist only if passed to
        // saveOfflineDataDeviceInfo.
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

        // Clearing the cache makes the next read parse the JSON just written.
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

    /**
     * The checks run in order: the path is present and the file exists, then the map file opens,
     * then the stored status of VersionOnDevice must be Installed. Any exception along the way
     * yields false.
     */
    public boolean canUse() {
        boolean canUseLocal = true;
        try {
            String map = this.getDataFullPath();
            canUseLocal = !TextUtils.isEmpty(map) && new File(map).exists();
            if (!canUseLocal) {
                return false;
            }

            canUseLocal = this.canUseData(map);

            if (!canUseLocal)
                return false;

            OfflineDataDeviceInfo info = this.getOfflineDataDeviceInfo();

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

    public static OfflineMapHelper getInstance() {
        if (_instance == null) {
            _instance = new OfflineMapHelper();
        }

        return _instance;
    }

    public String getDataFolder() {
        return Environment.getExternalStorageDirectory() + File.separator + "Android/data/com.tms.smarttaxi/files/map";
    }

    public String getDataName() {
        return SmartTaxiContext.getTaxi().OfflineMapName;
    }

    public String getDataFullPath() {
        // For example, a taxi whose OfflineMapName is city gives <data folder>/city.map.
        return getDataFolder() + File.separator + getDataName() + ".map";
    }

    @Override
    public String getUpdatesFolder() {
        return Environment.getExternalStorageDirectory() + File.separator + "Android/data/com.tms.smarttaxi/files/map" + File.separator + "updates";
    }

    public boolean canUseData(String path) {
        try {
            // Constructing a MapFile opens and reads the file, so a file it cannot read throws and
            // the method returns false.
            MapFile mapFile = new MapFile(new File(path));
            mapFile.close();

            return true;
        } catch (Exception e) {

        }
        return false;
    }

    @Override
    public String getDownloadPartitionCommand() {
        return "offmapfilepart";
    }

    @Override
    public long getUpdaterPartSizeBytes() {
        // 500 * 1024 = 512000 bytes per downloaded part.
        return GlobalSettings.OfflineMapUpdatePartSizeBytes;
    }
}
