/*
 * Holds lazily created shared number and time helpers that format with the English locale, so
 * formatted decimals use a dot.
 */
package com.tms.smarttaxidriver.parsers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class GeneralParser {
    private static GeneralParser instance;
    Locale culture = Locale.ENGLISH;

    public static GeneralParser getInstance() {
        if (instance == null)
            instance = new GeneralParser();
        return instance;
    }

    private GeneralParser() { }

    public double GetDoubleFromString(String value) {
        try {
            // Accepts either decimal mark, e.g. "3,75" gives 3.75; null or invalid text gives 0.
            return Double.parseDouble(value.replace(',', '.'));
        } catch (Exception e) {
            return 0;
        }
    }

    public String DoubleToString(double value) {
        return String.valueOf(value);
    }

    public String DoubleToShortString(double value) {
        return String.format(culture, "%.2f", value);
    }

    public Date GetTimeFromString(String value) {
        try {
            // Only a time is parsed, so the date part defaults to the epoch day; on failure the
            // current time is returned.
            return new SimpleDateFormat("HH:mm:ss", culture).parse(value);
        } catch (Exception e) {
            return Calendar.getInstance().getTime();
        }
    }
}
