/*
 * Compares dotted numeric version strings one part at a time.
 */
package com.tms.smarttaxidriver.utils;

/**
 * Providing functionality version comparations
 *
 */
public class VersionComparors {

    /**
     * Compares specified versions
     *
     * @param iVersionA Version 1
     * @param iVersionB Version 2
     *
     * @return 1 if aVersion > bVersion or -1 if aVersion < bVersion or 0 if same
     */
    public static int CompareVersions(String iVersionA, String iVersionB) {
        // Identical strings return 0 without any parsing.
        if (iVersionA.equals(iVersionB)) return 0;

        String[] aParts = GetPartsFromVersion(iVersionA);
        String[] bParts = GetPartsFromVersion(iVersionB);

        // Only the parts both versions share are compared numerically, so "1.10" is greater than
        // "1.9" because 10 > 9.
        int length = aParts.length <= bParts.length ? aParts.length : bParts.length;

        for (int i = 0; i < length; i++) {
            int retVal = CompareParts(aParts[i], bParts[i]);
            if (retVal != 0) return retVal;
        }
        // When all shared parts match, the version with more parts is greater: "1.2" against
        // "1.2.0" returns -1.
        if (aParts.length != bParts.length)
            return aParts.length < bParts.length ? -1 : 1;

        return 0;
    }

    private static String[] GetPartsFromVersion(String version) {
        return version.split("\\.");
    }

    private static int CompareParts(String aPart, String bPart) {
        // A part that is not an integer makes parseInt throw NumberFormatException, which reaches
        // the caller.
        int aVal = Integer.parseInt(aPart);
        int bVal = Integer.parseInt(bPart);

        if (aVal == bVal) {
            return 0;
        } else if (aVal > bVal) {
            return 1;
        } else if (aVal < bVal) {
            return -1;
        }

        return 0;
    }
}
