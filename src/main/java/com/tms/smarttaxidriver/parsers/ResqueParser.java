/*
 * Reads an "ok;k;p" reply into two doubles written through the MutableDouble holders, which act as
 * out-parameters. The boolean result tells whether the header was "ok".
 */
package com.tms.smarttaxidriver.parsers;

import com.tms.smarttaxidriver.data.MutableDouble;

public class ResqueParser {
    public boolean parseResqueResponse(String[] split, MutableDouble k, MutableDouble p) {

        // ok;<k>;<p>

        k.setValue(0.0);
        // Both holders are zeroed first, so a false return leaves them at 0.0.
        p.setValue(0.0);

        if (split.length == 0) return false;
        int i = 0;
        if (split[i++].equals("ok") == false) return false;

        GeneralParser parser = GeneralParser.getInstance();

        k.setValue(parser.GetDoubleFromString(split[i++]));
        p.setValue(GeneralParser.getInstance().GetDoubleFromString(split[i++]));

        return true;
    }
}
