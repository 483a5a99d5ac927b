/*
 * Two named range kinds, waiting and mileage, whose names and units come from app string
 * resources. Ranges are classified by comparing their name with these localised names.
 */
package com.tms.smarttaxidriver.data;

import com.tms.smarttaxidriver.R;
import com.tms.smarttaxidriver.SmartTaxiApplication;

public class TariffsRangeType {
    public String Name;
    public String Unit;

    /**
     * Built during class initialisation, so SmartTaxiApplication.getContext() must already return
     * a context the first time this class is used.
     */
    public static TariffsRangeType Waiting = new TariffsRangeType(SmartTaxiApplication.getContext().getString(R.string.tariff_ranges_type_waiting_name), SmartTaxiApplication.getContext().getString(R.string.tariff_ranges_type_waiting_unit));
    public static TariffsRangeType Mileage = new TariffsRangeType(SmartTaxiApplication.getContext().getString(R.string.tariff_ranges_type_mileage_name), SmartTaxiApplication.getContext().getString(R.string.tariff_ranges_type_mileage_unit));

    public TariffsRangeType(String name, String unit) {
        Name = name;
        Unit = unit;
    }

    public static boolean IsWaiting(TariffsRanges range) {
        // Calls equals on the range's name, so a range with a null name throws
        // NullPointerException. A match also needs that name to be in the same language as the
        // current resources.
        return range.getName().equals(Waiting.Name);
    }
    public static boolean IsMileage(TariffsRanges range) {
        return range.getName().equals(Mileage.Name);
    }
}
