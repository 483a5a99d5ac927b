/*
 * Interprets the reply to taking an order from the street board: it returns the new order id, or
 * -1 with the server's message placed in the ResultMessage.
 */
package com.tms.smarttaxidriver.parsers;

import android.text.TextUtils;

import com.tms.smarttaxidriver.data.ResultMessage;

public class TakeOrderParser {
    public TakeOrderParser() {
    }

    /**
     * For example, {"ok","17"} returns 17 and {"fail","busy"} returns -1 with msg.text set to
     * "busy". An "ok" reply with any other element count falls through and, not being "fail",
     * throws.
     */
    public int parseResponseFromStreet(String[] split, ResultMessage msg) throws Exception {
        // success: the second column holds the street order id
        if (split[0].equals("ok") && split.length == 2) {
            return Integer.parseInt(split[1]);
        }

        // failure: the second column holds the server message
        if (!split[0].equals("fail")) {
            throw new Exception(String.format("0055: Failed to take client from board. Server response is %s", TextUtils.join(";", split)));
        }

        // A "fail" reply must have at least two elements.
        msg.text = split[1];

        return -1;
    }
}
