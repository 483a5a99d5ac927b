/*
 * File utilities: extracting a zip archive with zip4j, recursively deleting a directory tree, and
 * formatting a byte count as a size string with a unit suffix. Failures are written to Logger and
 * reported as a false return instead of being thrown, so callers must check the boolean.
 */
package com.tms.smarttaxidriver.utils;

import android.content.Context;

import com.tms.smarttaxidriver.R;

import java.io.File;
import java.text.DecimalFormat;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class FileHelper {

    public static boolean unzipFile(String filePath, String toLocation, String fileToDeletePath) {

        try {

            // The file at fileToDeletePath is removed before extraction starts, so it is gone even
            // if extraction then fails; the delete() result is not checked.
            final File file = new File(fileToDeletePath);
            if (file.exists()) {
                file.delete();
            }

            final ZipFile zipFile = new ZipFile(filePath);
            zipFile.extractAll(toLocation);

            return true;
        } catch (final ZipException e) {
            Logger.Write(e.getMessage());
        }

        return false;
    }

    public static boolean deleteFolderWithFiles(String folderName) {
        boolean result = false;
        try {
            File folder = new File(folderName);
            result = deleteFolderWithFiles(folder);
        } catch (Exception ex) {
            Logger.Write("deleteFolderWithFiles. ex: %s", ex.getMessage());
        }

        return result;
    }

    /**
     * Deletes depth-first, children before their directory, and stops at the first child that
     * returns false. The final delete() result is ignored, so true only means no exception was
     * thrown.
     */
    public static boolean deleteFolderWithFiles(File fileOrDirectory) {
        boolean result = false;

        try {
            if (fileOrDirectory.isDirectory()) {

                // listFiles() returns null when the directory cannot be listed; the resulting
                // NullPointerException lands in the catch and yields false.
                for (File child : fileOrDirectory.listFiles()) {
                    result = deleteFolderWithFiles(child);
                    if (!result) {
                        return result;
                    }
                }
            }

            fileOrDirectory.delete();
            result = true;
        } catch (Exception ex) {
            Logger.Write("deleteFolderWithFiles. ex: %s", ex.getMessage());
        }
        return result;

    }


    public  static String fileSizeToString(long size) {
        double formattedSize = size;
        // Suffix texts come from string resources through the application context held in
        // SmartTaxiContext.appContext.
        Context context = SmartTaxiContext.appContext;
        String suffix = context.getString(R.string.sizeSuffixByte);
        // The comparison is strict, so exactly 1024 stays in bytes; 1536 becomes 1.5 with the
        // kilobyte suffix.
        if (formattedSize > 1024) {
            formattedSize /= 1024;
            suffix = context.getString(R.string.sizeSuffixKiloByte);
            if (formattedSize > 1024) {
                formattedSize /= 1024;
                suffix = context.getString(R.string.sizeSuffixMegaByte);
                if (formattedSize > 1024) {
                    formattedSize /= 1024;
                    suffix = context.getString(R.string.sizeSuffixGigoByte);
                }
            }
        }

        // The "0.##" pattern keeps at most two decimals and drops trailing zeros, so 1536 formats
        // as "1.5".
        return String.format("%s %s", new DecimalFormat("0.##").format(formattedSize), suffix);
    }
}
