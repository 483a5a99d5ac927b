/*
 * The application object. It keeps itself in a static field so that code without a context of its
 * own (parsers, static initialisers, the map factories) can reach the application context. It does
 * not fill SmartTaxiContext: SplashActivity.initContext does that, and a null
 * SmartTaxiContext.appContext is the sign that start-up has not run yet.
 */
package com.tms.smarttaxidriver;

import android.app.Application;
import android.content.Context;

public class SmartTaxiApplication extends Application {

    private static SmartTaxiApplication app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }

    public static Application getApp() {
        return app;
    }

    public static Context getContext() {
        return app.getApplicationContext();
    }
}
