/*
 * Base activity that applies the app's day or night mode and keeps the screen on while the
 * activity is shown.
 */
package com.tms.smarttaxidriver;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.tms.smarttaxidriver.utils.Logger;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

public class SmartTaxiActivityBase extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The mode is set before super.onCreate so the chosen theme is in place when the
        // activity's views are created.
        AppCompatDelegate.setDefaultNightMode(SmartTaxiContext.isNightMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);

        try {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch (Exception ex) {
            // A failure to set the flag is only logged, so the activity still starts.
            Logger.Write("SmartTaxiActivityBase: onCreate(). Ex: %s", ex);
        }
    }
}
