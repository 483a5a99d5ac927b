/*
 * Parses the list of taxi statuses the server offers and the reply to setting one. getStatuses
 * checks the "ok" header, stores the code from the second element in the MutableInteger, and
 * builds one TaxiStatus per remaining element through getStatus, which splits "id#name". Malformed
 * entries are logged and dropped rather than aborting the list.
 */
package com.tms.smarttaxidriver.parsers;

import android.text.TextUtils;

import com.tms.smarttaxidriver.data.MutableInteger;
import com.tms.smarttaxidriver.data.ResultMessage;
import com.tms.smarttaxidriver.data.TaxiStatus;
import com.tms.smarttaxidriver.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class TaxiStatusParser {

    /**
     * A header other than "ok" sets code to -1 and returns an empty array. For example,
     * {"ok","3","1#Free","2#Busy"} gives code 3 and two statuses.
     */
    public TaxiStatus[] getStatuses(String[] split, MutableInteger code) {
        if (!split[0].equals("ok")) {
            code.value = -1;
            return new TaxiStatus[0];
        }

        List<TaxiStatus> statuses = new ArrayList<TaxiStatus>();

        code.value = Integer.parseInt(split[1]);
        for (int i = 2; i < split.length; i++) {
            if (TextUtils.isEmpty(split[i]) || split[i].length() == 0) continue;
            TaxiStatus status = getStatus(split[i]);
            if (status != null) {
                statuses.add(status);
            }
        }

        return statuses.toArray(new TaxiStatus[statuses.size()]);
    }

    public TaxiStatus getStatus(String s) {
        TaxiStatus status = null;

        try {
            String[] split = s.split("#");
            // Any "#" parts after the name are ignored.
            if (split.length >= 2) {
                status = new TaxiStatus();
                status.Id = Integer.parseInt(split[0]);
                status.Name = split[1];
            } else {
                Logger.Write("2351: Failed to recognize taxi status {0}", s);
            }
        } catch (Exception ex) {
            Logger.Write(String.format("2350: Exception while parsing taxi status %s\n%s", s, ex.toString()));
            return null;
        }

        return status;
    }

    /**
     * On failure the second element is the message, so a failure reply needs at least two
     * elements.
     */
    public boolean parseSetStatusResponse(String[] split, ResultMessage msg) {
        if (split[0].equals("ok")) {
            msg.text = "";
            return true;
        } else {
            msg.text = split[1];
            return false;
        }
    }
}
