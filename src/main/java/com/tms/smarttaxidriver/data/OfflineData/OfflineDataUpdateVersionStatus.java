/*
 * States of an update version; getVersionStatus gives Undefined when no record exists.
 */
package com.tms.smarttaxidriver.data.OfflineData;

public enum OfflineDataUpdateVersionStatus {
    Forbidden,
    Allowed,
    Undefined,
    Installed,
    Asked,
    Corrupted
}
