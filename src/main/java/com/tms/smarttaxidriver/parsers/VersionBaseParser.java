/*
 * Reads an "ok version fileSize" reply into a VersionBaseInfo, keeping both the version and the
 * file size as raw strings.
 */
package com.tms.smarttaxidriver.parsers;

import com.tms.smarttaxidriver.data.VersionBaseInfo;
import com.tms.smarttaxidriver.utils.Logger;

public class VersionBaseParser {
    public VersionBaseInfo getBaseInfo(String[] splitString) {
        // Any exception, such as a reply shorter than three elements, is logged and returns null,
        // the same result as a header other than "ok".
        try {
            //   0        1     2
            //ok version fileSize
            if (!splitString[0].equals("ok")) {
                return null;
            }

            VersionBaseInfo baseInfo = new VersionBaseInfo();

            baseInfo.version = splitString[1];
            baseInfo.fileSizeStr = splitString[2];
            return baseInfo;
        } catch (Exception e) {
            Logger.Write("VersionBaseParser.getBaseInfo error. Ex %s ", e.getMessage());
            return null;
        }
    }
}
