/*
 * Startup screen that gets the driver connected to the server. A Runnable posted to the main
 * Handler checks the credentials stored in shared preferences. If they are complete it connects
 * straight away; otherwise it tries to exchange the saved token for credentials through AuthTask
 * and then connects. ConnectTask runs the controller's connect off the UI thread. On failure it
 * shows the server message, picks an icon and reposts the same Runnable after 2 or 10 seconds. On
 * success it opens the driver manual or the map, and with neither credentials nor a token the
 * driver is sent to AuthActivity.
 */
package com.tms.smarttaxidriver;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tms.smarttaxidriver.data.AuthResult;
import com.tms.smarttaxidriver.data.ResultMessage;
import com.tms.smarttaxidriver.utils.GlobalSettings;
import com.tms.smarttaxidriver.utils.Helper;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

public class ColibrateAndConnectActivity extends SmartTaxiActivityBase {


    private TextView twHeader;

    private TextView twInfo;

    private ImageView iwAction;

    private ImageView iwExit;

    /**
     * Read once in onCreate; AuthTask uses this in-memory copy even after the stored value has
     * been cleared.
     */
    private String token;

    private Handler handler;

    /**
     * Kept so that a still-running task can be cancelled before a new one is started.
     */
    private AuthTask authTask;

    private ConnectTask prepareTask;

    /**
     * The single retry entry point: ConnectTask reposts this same instance, and onDestroy removes
     * it from the handler.
     */
    private Runnable prepare;

    /**
     * Set after a wrong-password reply so that a later redirect to AuthActivity carries ShowError.
     */
    private boolean wrongReq = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_colibration);
        twInfo = (TextView) findViewById(R.id.colibration_twInfo);
        twInfo.setTypeface(SmartTaxiContext.fontLight);

        twHeader = (TextView) findViewById(R.id.colibration_twHeader);
        twHeader.setTypeface(SmartTaxiContext.fontLight);

        iwExit = (ImageView) findViewById(R.id.colibrate_iw_exit);

        iwExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.exit(0);
            }
        });

        iwAction = (ImageView) findViewById(R.id.colibration_iwAction);
        token = SmartTaxiContext.sharedPreferences.getString(GlobalSettings.TokenKeyName, "");
        prepare = new Runnable() {

            @Override
            public void run() {

                if (collibrateGps()) {
                    if (checkRequisites()) {
                        connect();
                    } else {
                        validateTokenAndConnect();
                    }
                }
            }
        };
        handler = new Handler();
        // A zero delay still defers the first check until after onCreate returns, and it runs on
        // the main thread.
        handler.postDelayed(prepare, 0);

    }

    /**
     * With no token the driver goes to AuthActivity. Otherwise the stored token is cleared before
     * the attempt, so a later launch of this screen reads an empty token, while this instance
     * keeps its copy in the field.
     */
    private void validateTokenAndConnect() {
        if (TextUtils.isEmpty(token)) {
            Intent intent = new Intent(ColibrateAndConnectActivity.this, AuthActivity.class);
            if (wrongReq) {
                intent.putExtra("ShowError", true);
            }
            startActivity(intent);
            finish();
        } else {

            SharedPreferences.Editor edit = SmartTaxiContext.sharedPreferences.edit();
            edit.putString(GlobalSettings.TokenKeyName, "");
            edit.apply();
            if (authTask != null) {
                authTask.cancel(true);
            }
            authTask = new AuthTask();
            authTask.execute();
        }
    }

    /**
     * Exchanges the token for server credentials off the UI thread. onPostExecute saves them only
     * on success, but it calls connect either way while the screen lives, so a failed exchange
     * ends in AuthActivity with an error when no usable credentials are stored.
     */
    private class AuthTask extends AsyncTask<Void, Void, Void> {

        private boolean success;
        private AuthResult authResult;

        @Override
        protected Void doInBackground(Void... params) {
            authResult = new AuthResult();

            try {
                authResult = SmartTaxiContext.getTaxi().authByToken(token);
                // Success needs Status to equal "ok"; any exception, including one from a null
                // Status, counts as failure.
                success = authResult.Status.equals("ok");
            } catch (Exception ex) {
                success = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (success) {
                SharedPreferences.Editor edit = SmartTaxiContext.sharedPreferences.edit();
                edit.putString(GlobalSettings.HostKeyName, authResult.ServerHost);
                edit.putInt(GlobalSettings.PortKeyName, authResult.ServerPort);
                edit.putString(GlobalSettings.LoginKeyName, authResult.Login);
                edit.putString(GlobalSettings.PasswordKeyName, authResult.Password);

                if (SmartTaxiContext.serverSettings != null) {
                    edit.putString(GlobalSettings.GatewayUrlKeyName, SmartTaxiContext.serverSettings.getGatewayUrl());
                }
                edit.apply();
            }

            if (!isDestroyed())
                connect();
        }
    }

    /**
     * With complete credentials the header and icon switch to the connecting state and a fresh
     * ConnectTask starts; otherwise the driver is sent to AuthActivity with ShowError.
     */
    private void connect() {
        if (checkRequisites()) {
            twHeader.setText(R.string.msg_connect);
            iwAction.setImageResource(R.drawable.connect_to_server);
            if (prepareTask != null) {
                prepareTask.cancel(true);
            }

            prepareTask = new ConnectTask();
            prepareTask.execute();
        } else {
            Intent intent = new Intent(ColibrateAndConnectActivity.this, AuthActivity.class);
            intent.putExtra("ShowError", true);
            startActivity(intent);
            finish();

        }
    }

    /**
     * All four values must be present. For example, port falls back to 0 when it was never saved,
     * which alone makes the result false.
     */
    private boolean checkRequisites() {
        boolean res = false;

        String login = SmartTaxiContext.sharedPreferences.getString(GlobalSettings.LoginKeyName, "");
        String password = SmartTaxiContext.sharedPreferences.getString(GlobalSettings.PasswordKeyName, "");
        String host = SmartTaxiContext.sharedPreferences.getString(GlobalSettings.HostKeyName, "");
        int port = SmartTaxiContext.sharedPreferences.getInt(GlobalSettings.PortKeyName, 0);

        if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(host) && port != 0) {
            res = true;
        }
        return res;
    }

    @Override
    protected void onDestroy() {
        // Drops any pending retry and the running connect, so that neither prepare nor the
        // connect's result runs after the activity is destroyed.
        if (handler != null) {
            handler.removeCallbacks(prepare);
        }
        if (prepareTask != null) {
            prepareTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Always returns true, so prepare always goes on to the credential check.
     */
    private boolean collibrateGps() {
        boolean res = true;

        return res;
    }

    class ConnectTask extends AsyncTask<Void, Void, Void> {

        private boolean success;
        private ResultMessage message;

        @Override
        protected Void doInBackground(Void... params) {
            // Created before the call so that onPostExecute can read message.text even if connect
            // throws.
            message = new ResultMessage();

            try {
                success = SmartTaxiContext.getTaxi().connect(message);
            } catch (Exception ex) {
                success = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!success) {

                if (!TextUtils.isEmpty(message.text)) {
                    twInfo.setText(message.text);
                    // The icon is chosen by matching substrings of the server text against
                    // localized strings. For example, a wrong-password text shows the banned icon.
                    if (message.text.contains(getString(R.string.connection_error_work_plan)) ||
                            message.text.contains(getString(R.string.connection_error_wrong_password)) ||
                            message.text.contains(getString(R.string.connection_error_forbiden_device))) {
                        iwAction.setImageResource(R.drawable.banned);
                    } else if (message.text.contains(getString(R.string.connection_error_topup_balance))) {
                        iwAction.setImageResource(R.drawable.no_money);
                    }

                    // A wrong password sets wrongReq and retries after 2 seconds. A locked account
                    // posts no retry, so the screen stays on the message. Any other error retries
                    // after 10 seconds.
                    if (message.text.contains(getString(R.string.connection_error_wrong_password))) {
                        wrongReq = true;
                        handler.postDelayed(prepare, 2000);
                    } else if (message.text.contains(getString(R.string.connection_error_account_loced))) {
                    } else {
                        handler.postDelayed(prepare, 10 * 1000);
                    }

                } else {
                    // An empty message is treated as no connection and retried after 10 seconds.
                    twInfo.setText(R.string.msg_no_connection);
                    handler.postDelayed(prepare, 10 * 1000);
                }

            } else {

                SmartTaxiContext.sharedPreferences.edit().apply();
                Intent intent;
                // On success the driver manual is shown first when the controller allows it;
                // otherwise the map opens directly.
                if (SmartTaxiContext.getTaxi().canDisplayDriverManual()) {
                    intent = new Intent(ColibrateAndConnectActivity.this, DriverManualActivity.class);
                } else {
                    intent = new Intent(ColibrateAndConnectActivity.this, Helper.getMapActivity());
                }

                startActivity(intent);
                finish();
            }
        }

    }

}
