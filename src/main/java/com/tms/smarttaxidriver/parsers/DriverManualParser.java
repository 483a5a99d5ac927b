/*
 * Extracts the manual HTML from an "ok;html" reply, returning "" for any other shape or on error.
 */
package com.tms.smarttaxidriver.parsers;

import com.tms.smarttaxidriver.utils.Logger;

public class DriverManualParser {

    public String parse(final String html) {
        try {
            // &nbsp; contains ';', so it is masked before the split and restored after.
            String readyHtml = html.replaceAll("&nbsp;", "@space");
            String[] commands = readyHtml.split(";", 2);
            if (commands.length == 2 && commands[0].equals("ok")) {
                return commands[1].replaceAll("@space", "&nbsp;");
            }
        }
        catch (Exception e) {
            Logger.Write("Error occurred while executing DriverManualParser. Ex: " + e.toString());
        }

        return "";
    }
}
