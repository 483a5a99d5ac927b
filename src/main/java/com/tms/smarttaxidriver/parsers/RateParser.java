/*
 * Builds a per-category tariff table from one response string. Rows are separated by "#", columns
 * by ";", and range lists inside a column by "@". Each accepted row becomes a Rate, stored in a
 * SparseArray keyed by its category id.
 */
package com.tms.smarttaxidriver.parsers;

import android.text.TextUtils;
import android.util.SparseArray;

import com.tms.smarttaxidriver.data.Rate;
import com.tms.smarttaxidriver.data.SingleRates;
import com.tms.smarttaxidriver.data.TariffInitialCost;
import com.tms.smarttaxidriver.data.TariffsRangeType;
import com.tms.smarttaxidriver.data.TariffsRanges;

import java.util.ArrayList;
import java.util.List;

public class RateParser {
    public RateParser() {

    }

    /**
     * A row holds ok, category id, system km included, system stop fee, street km included, street
     * stop fee, street fare flag, master category id (which may be empty), ranges, and optional
     * initial costs. If two rows share a category id, the later one replaces the earlier, because
     * put overwrites the key.
     */
    public SparseArray<Rate> parse31(String flow) {

        GeneralParser p = GeneralParser.getInstance();

        SparseArray<Rate> rates = new SparseArray<Rate>();

        for (String row : flow.split("#")) {
            String[] columns = row.split(";");

            // split always returns at least one element, so reading columns[0] before the length
            // check cannot go out of range.
            if (columns[0].equals("ok") == false || columns.length < 9) {
                continue;
            }

            Rate rate = new Rate();
            rate.CategoryId = Integer.parseInt(columns[1]);
            if (columns[7].equals("") == false) {
                rate.MasterCategoryId = Integer.parseInt(columns[7]);
            }

            SingleRates fromSystem = new SingleRates();
            fromSystem.KmIncluded = p.GetDoubleFromString(columns[2]);
            fromSystem.OneStopFee = p.GetDoubleFromString(columns[3]);
            rate.FromSystem = fromSystem;

            SingleRates fromStreet = new SingleRates();
            fromStreet.KmIncluded = p.GetDoubleFromString(columns[4]);
            fromStreet.OneStopFee = p.GetDoubleFromString(columns[5]);
            rate.FromStreet = fromStreet;

            rate.AllowTakeFareFromStreetOrders = columns[6].equals("1");

            rate.WaitingRanges = new ArrayList<TariffsRanges>();
            rate.MileageRanges = new ArrayList<TariffsRanges>();

            // Taking the fare is always allowed for system orders; only the street-order flag
            // comes from the data.
            rate.AllowTakeFareFromSystemOrders = true;

            String[] sr = columns[8].split("@");

            List<TariffsRanges> ranges = new ArrayList<TariffsRanges>();
            for (String range : sr) {
                if (TextUtils.isEmpty(range) == false && range.length() > 0)
                    ranges.add(new TariffsRanges(range));
            }

            // Each range goes to the waiting list or the mileage list according to
            // TariffsRangeType, and a range that is neither is dropped.
            for (TariffsRanges range : ranges) {
                if (TariffsRangeType.IsWaiting(range) == true) {
                    rate.WaitingRanges.add(range);
                } else if (TariffsRangeType.IsMileage(range) == true) {
                    rate.MileageRanges.add(range);
                }
            }

            // the initial costs column may be missing when it is empty
            String[] sInitial = columns.length > 9 ? columns[9].split("@") : new String[0];

            // The capacity comes from the raw split count, but empty pieces are skipped, so the
            // list can end up shorter.
            rate.InitialsCost = new ArrayList<TariffInitialCost>(sInitial.length);
            for (String c : sInitial) {
                if (TextUtils.isEmpty(c) == false) {
                    rate.InitialsCost.add(TariffInitialCost.parse(c));
                }
            }

            rates.put(rate.CategoryId, rate);
        }

        return rates;

    }
}
