/*
 * Holds static state shared across the whole process: the application context, selected server
 * settings, location manager, fonts, preferences, items awaiting confirmation and the taxi
 * controller. Nothing here sets itself up; other code must assign these fields. RateHelper and
 * RouteProvider read the controller through getTaxi.
 */
package com.tms.smarttaxidriver.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.LocationManager;

import com.tms.smarttaxidriver.controllers.TaxiController;
import com.tms.smarttaxidriver.data.MessageNews;
import com.tms.smarttaxidriver.data.OrderInfo;
import com.tms.smarttaxidriver.data.ServerSettings;

public class SmartTaxiContext {
    /**
     * isAppInitialized treats a non-null value here as the only sign that startup has run.
     */
    public static Context appContext;
    public static ServerSettings serverSettings;

    public static LocationManager locationManager;
    public static String _appVersion;
    public static boolean isNightMode;

    public static MessageNews NewsMessageForConfirmation;
    public static OrderInfo OrderForConfirmation;

    public static Typeface fontThin;
    public static Typeface fontLight;
    public static Typeface fontRegular;

    /**
     * Returned by getTaxi, and stays null until setTaxi is called.
     */
    private static TaxiController _taxi;

    public static SharedPreferences sharedPreferences;

    public static TaxiController getTaxi() {
        return _taxi;
    }

    public static void setTaxi(TaxiController value) {
        _taxi = value;
    }

    /**
     * If nothing was set, "0" is stored and returned, and it stays until setAppVersion replaces
     * it.
     */
    public static String getAppVersion() {
        if (_appVersion == null) {
            _appVersion = "0";
        }
        return _appVersion;
    }

    public static void setAppVersion(String value) {
        _appVersion = value;
    }

    /**
     * Verifies whether application has been initialized
     *
     * @return Whether Application has been initialized
     */
    public static boolean isAppInitialized() {
        return appContext != null;
    }
}
