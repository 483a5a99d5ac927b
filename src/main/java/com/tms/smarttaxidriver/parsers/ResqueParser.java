/*
 * Reads an "ok;latitude;longitude" reply into two doubles written through the MutableDouble
 * holders, which act as out-parameters. The boolean result tells whether the header was "ok".
 */
package com.tms.smarttaxidriver.parsers;

import com.tms.smarttaxidriver.data.MutableDouble;

public class ResqueParser {
    public boolean parseResqueResponse(String[] split, MutableDouble latitude, MutableDouble longitude) {

        // ok;<latitude>;<longitude>

        latitude.setValue(0.0);
        // Both holders are zeroed first, so a false return leaves them at 0.0.
        longitude.setValue(0.0);

        if (split.length == 0) return false;
        int i = 0;
        if (split[i++].equals("ok") == false) return false;

        latitude.setValue(GeneralParser.getInstance().GetDoubleFromString(split[i++]));
        longitude.setValue(GeneralParser.getInstance().GetDoubleFromString(split[i++]));

        return true;
    }
}
