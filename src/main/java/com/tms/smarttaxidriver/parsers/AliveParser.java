/*
 * Maps a split alive reply onto an AliveResponse; parse reads fields 1 to 8, and parse30135 reads
 * the same fields plus a message id and two hashes. Neither catches exceptions, so a short array
 * or a non-numeric field is passed on to the caller.
 */
package com.tms.smarttaxidriver.parsers;

import com.tms.smarttaxidriver.data.AliveResponse;

public class AliveParser {

    public AliveResponse parse(final String[] commands) {
        AliveResponse ar = new AliveResponse();

        // Index 0 is not read. Fields 7 and 8 go through GetDoubleFromString, so "1,5" becomes 1.5
        // and bad text becomes 0.
        ar.CurOrderId = Integer.parseInt(commands[1]);
        ar.CurOriginCompanyId = Integer.parseInt(commands[2]);
        ar.NextOrderId = Integer.parseInt(commands[3]);
        ar.NextOriginCompanyId = Integer.parseInt(commands[4]);
        ar.AlertId = Integer.parseInt(commands[5]);
        ar.AlertBoardNumber = commands[6];
        ar.AlertLat = GeneralParser.getInstance().GetDoubleFromString(commands[7]);
        ar.AlertLng = GeneralParser.getInstance().GetDoubleFromString(commands[8]);

        return ar;
    }

    public AliveResponse parse30135(final String[] commands) {
        AliveResponse ar = new AliveResponse();

        ar.CurOrderId = Integer.parseInt(commands[1]);
        ar.CurOriginCompanyId = Integer.parseInt(commands[2]);
        ar.NextOrderId = Integer.parseInt(commands[3]);
        ar.NextOriginCompanyId = Integer.parseInt(commands[4]);
        ar.AlertId = Integer.parseInt(commands[5]);
        ar.AlertBoardNumber = commands[6];
        ar.AlertLat = GeneralParser.getInstance().GetDoubleFromString(commands[7]);
        ar.AlertLng = GeneralParser.getInstance().GetDoubleFromString(commands[8]);

        ar.MaxMessageId = Integer.parseInt(commands[9]);
        // Each hash is kept only when the field before it is "ok"; otherwise it becomes empty.
        ar.OrdersHash = commands[10].equals("ok") && commands.length >= 11 ? commands[11] : "";
        ar.NewsHash = commands[12].equals("ok") && commands.length > 13 ? commands[13] : "";

        return ar;
    }
}
