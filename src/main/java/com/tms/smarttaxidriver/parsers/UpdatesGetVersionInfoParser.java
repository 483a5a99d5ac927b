/*
 * Returns version information for an "ok" reply by passing its second element to
 * VersionInformationDto.FromStrictString; any other reply gives null.
 */
package com.tms.smarttaxidriver.parsers;

import com.tms.smarttaxidriver.data.VersionInformationDto;

public class UpdatesGetVersionInfoParser {
    public UpdatesGetVersionInfoParser() {
    }

    public VersionInformationDto Parse(String[] split) {
        if (split.length < 2 || !split[0].equals("ok")) {
            return null;
        }

        return VersionInformationDto.FromStrictString(split[1]);
    }
}
