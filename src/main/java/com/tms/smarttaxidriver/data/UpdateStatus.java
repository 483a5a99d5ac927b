/*
 * Fixed set of update states, each with a numeric id and a localized name read from app resources
 * when the class first loads. toString returns that name, so an instance can be shown directly as
 * text.
 */
package com.tms.smarttaxidriver.data;

import com.tms.smarttaxidriver.R;
import com.tms.smarttaxidriver.SmartTaxiApplication;

public class UpdateStatus {

    /**
     * These statics call getString on SmartTaxiApplication.getContext() during class
     * initialization, so that context must already exist when UpdateStatus is first used.
     */
    public static UpdateStatus Downloading = new UpdateStatus(1, SmartTaxiApplication.getContext().getString(R.string.update_status_loading));
    public static UpdateStatus Downloaded = new UpdateStatus(2, SmartTaxiApplication.getContext().getString(R.string.update_status_available_to_setup));
    public static UpdateStatus Working = new UpdateStatus(3, SmartTaxiApplication.getContext().getString(R.string.update_status_working));
    public static UpdateStatus Failed = new UpdateStatus(4, SmartTaxiApplication.getContext().getString(R.string.update_status_error));
    public static UpdateStatus Unknown = new UpdateStatus(-1, SmartTaxiApplication.getContext().getString(R.string.update_status_wrong_status));

    /**
     * Unknown is left out, so code that iterates UpdateStatuses never meets the -1 entry.
     */
    public static UpdateStatus[] UpdateStatuses = new UpdateStatus[] {Downloading, Downloaded, Working, Failed};

    public int Id;
    public String Name;

    /**
     * The constructor is private, so only the five instances above exist and they can be compared
     * by reference.
     */
    private UpdateStatus(int id, String name) {
        this.Id = id;
        this.Name = name;
    }

    @Override
    public String toString() {
        return this.Name;
    }
}
