/*
 * Holds one taxi's identifiers, status, category, weight and display names as public fields, plus
 * helpers that give one-letter initials and a text form of the optional master category for
 * display.
 */
package com.tms.smarttaxidriver.data;

import android.text.TextUtils;

import com.tms.smarttaxidriver.utils.Logger;

public class Taxi {
    public int StatusId;
    public int CompanyId;
    public int DriverId;
    public int CategoryId;
    public int CategoryWeight;
    public String CompanyName;
    public String BoardNumber;
    public String DriverName;
    public Integer MasterCategoryId;


    /**
     * Gives the first character of DriverName, or a fixed fallback letter when the name is null or
     * empty; any exception is logged and also gives the fallback.
     */
    public String getDriverNameFirstChar() {
        try {
            return (this.DriverName != null && !TextUtils.isEmpty(this.DriverName)) ? this.DriverName.substring(0, 1) : "Я";
        } catch (Exception ex) {
            Logger.Write(ex.toString());
            return "Я";
        }
    }

    public String getCompanyNameFirstChar() {
        try {
            return (this.CompanyName != null && !TextUtils.isEmpty(this.CompanyName)) ? this.CompanyName.substring(0, 1) : "К";
        } catch (Exception ex) {
            Logger.Write(ex.toString());
            return "К";
        }
    }

    /**
     * MasterCategoryId is a nullable Integer, so null becomes an empty string; for example, 7
     * gives "7".
     */
    public String getMasterCategoryIdAsString() {
        return (this.MasterCategoryId == null) ? "" : this.MasterCategoryId.toString();
    }
}
