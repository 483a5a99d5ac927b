/*
 * Shows the driver manual HTML held by the taxi controller in a WebView with JavaScript disabled.
 * The OK button and back presses return to the map, or to OrderFinishActivity when the caller
 * named it in the activityname extra. While the screen is open it registers an alert listener from
 * AlertListenerFactory and an orders listener. When the operator assigns an order, that listener
 * posts a notification and jumps to the map. Both listeners are removed in onDestroy.
 */
package com.tms.smarttaxidriver;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.tms.smarttaxidriver.controllers.AlertListener;
import com.tms.smarttaxidriver.controllers.AlertListenerFactory;
import com.tms.smarttaxidriver.controllers.OrdersListener;
import com.tms.smarttaxidriver.controllers.TaxiController;
import com.tms.smarttaxidriver.utils.GlobalSettings;
import com.tms.smarttaxidriver.utils.Helper;
import com.tms.smarttaxidriver.utils.Logger;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

public class DriverManualActivity extends MenuActivityBase {

    private String prevActivity;
    private AlertListener alertListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drivermanual);
        initButtons();

        TaxiController taxi = SmartTaxiContext.getTaxi();

        // Null when the caller passed no activityname, in which case back presses go to the map.
        prevActivity = getIntent().getStringExtra(GlobalSettings.ActivityNameKey);

        alertListener = AlertListenerFactory.create(this);
        taxi.addAlertListener(alertListener);
        taxi.addOrdersListener(ordersListener);

        // Any error while setting up the WebView is logged, and the screen stays open without
        // content.
        try {
            WebView myWebView = findViewById(R.id.drivermanual_webView);
            WebSettings webSettings = myWebView.getSettings();
            webSettings.setJavaScriptEnabled(false);

            myWebView.loadData(taxi.DriverManual, "text/html; charset=UTF-8", null);

        } catch (Exception e) {
            Logger.Write(e.toString());
        }
    }

    private void initButtons() {
        Button butOK = findViewById(R.id.confirm_but_ok);
        butOK.setOnClickListener(view -> closeActivity());
    }

    private void closeActivity() {
        try {
            Intent intent = new Intent(this, Helper.getMapActivity());
            startActivity(intent);
            finish();
        } catch (Exception e) {
            // If navigation throws, the exception message is shown as a toast and this activity
            // stays open.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // The base back handling runs before the explicit navigation below.
        super.onBackPressed();

        if (prevActivity != null && prevActivity.equals(OrderFinishActivity.CLASS_NAME)) {
            Intent intent = new Intent(this, OrderFinishActivity.class);
            startActivity(intent);
            finish();
        } else {
            closeActivity();
        }
    }

    private final OrdersListener ordersListener = new OrdersListener() {

        @Override
        public void OrderWasSetFromOperator() {

            Helper.getInstance().createOrderNotification(DriverManualActivity.this);

            Intent intent = new Intent(DriverManualActivity.this, Helper.getMapActivity());
            startActivity(intent);
            finish();

        }

        @Override
        public void NewOrdersAvailable() {
        }

        @Override
        public void OrderWasCancelledFromOperator() {

        }

        @Override
        public void SomeOrdersWereRemoved() {

        }
    };

    @Override
    protected void onDestroy() {
        SmartTaxiContext.getTaxi().removeListener(alertListener);
        SmartTaxiContext.getTaxi().removeListener(ordersListener);
        super.onDestroy();
    }
}
