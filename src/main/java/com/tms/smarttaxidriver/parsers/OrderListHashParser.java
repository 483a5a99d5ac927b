/*
 * Returns the order-list hash from field 1 of an "ok" reply, otherwise an empty string.
 */
package com.tms.smarttaxidriver.parsers;

public class OrderListHashParser {
    public String parse(String[] commands) throws Exception {
        if (commands[0].equals("ok") && commands.length >= 2) {
            return commands[1];
        }

        return "";
    }
}
