/*
 * Builds an absolute path to a named folder inside a fixed app files directory on external
 * storage.
 */
package com.tms.smarttaxidriver.providers;

import android.os.Environment;

import java.io.File;

public class PathProvider {

    /**
     *  @param rootFolderName - folder name
     */
    public static String getDataPath(String rootFolderName) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + "Android/data/com.tms.smarttaxi/files" + File.separator + rootFolderName;
    }

}
