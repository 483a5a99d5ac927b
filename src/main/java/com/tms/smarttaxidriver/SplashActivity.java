/*
 * Runs the startup sequence for the driver app. On first launch it shows a location-data notice,
 * then checks runtime permissions and fills the shared SmartTaxiContext globals (preferences,
 * fonts, locale, TaxiController). Next it waits until both the network and GPS are on. After that
 * it either reuses stored login, password, host and port or trades a saved token for them through
 * AuthTask. ConnectTask then connects the TaxiController and opens the driver manual or map
 * screen. All retries are scheduled on the shared handler with the start and connect runnables,
 * and every step after permissions assumes initContext has already filled SmartTaxiContext.
 */
package com.tms.smarttaxidriver;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tms.smarttaxidriver.controllers.TaxiController;
import com.tms.smarttaxidriver.data.AuthResult;
import com.tms.smarttaxidriver.data.ResultMessage;
import com.tms.smarttaxidriver.providers.InetListener;
import com.tms.smarttaxidriver.providers.InetProvider;
import com.tms.smarttaxidriver.update.UpdateManager;
import com.tms.smarttaxidriver.utils.GlobalSettings;
import com.tms.smarttaxidriver.utils.Helper;
import com.tms.smarttaxidriver.utils.Logger;
import com.tms.smarttaxidriver.utils.MapViewOfflineFactory;
import com.tms.smarttaxidriver.utils.OfflineData.OfflineMapHelper;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SplashActivity extends SmartTaxiActivityBase {

    /**
     * Elapsed-realtime timestamp taken in onCreate; checkSplashScreenWorkTime subtracts it to hold
     * the splash for a minimum time.
     */
    private long _startAt;
    private AuthTask authTask;
    private ConnectTask prepareTask;
    /**
     * Token read from preferences in initApplication; it stays in this field after
     * validateTokenAndConnect clears the stored copy, so AuthTask can still send it.
     */
    private String token;
    /**
     * Set once ConnectTask sees the wrong-password message, so a later redirect to AuthActivity
     * carries the ShowError extra.
     */
    private boolean wrongReq = false;
    /**
     * Separate preferences file from the one initContext opens; it only holds the "dialog" flag
     * that records whether the location notice was accepted.
     */
    private static final String MY_SETTINGS = "my_settings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences sharedPreferences = getSharedPreferences(MY_SETTINGS, Context.MODE_PRIVATE);

// 1. Записываем в переменную _startAt значение реального времени:
        _startAt = SystemClock.elapsedRealtime();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        // The notice flag is read from the local preferences because
        // SmartTaxiContext.sharedPreferences is not set until initContext runs. If
        // permissionsGranted returns false, startup continues from onRequestPermissionsResult
        // instead.
        if (sharedPreferences.getBoolean("dialog", false)) {
            if (permissionsGranted()) {
                initContext();
                connectToServer();
                // The order matters: initApplication reads SmartTaxiContext.sharedPreferences and
                // fontThin, which only initContext sets.
                initApplication();
            }
        } else openAlertDialog(sharedPreferences);
    }

private void openAlertDialog(SharedPreferences sharedPreferences){
    new AlertDialog.Builder(this)
            .setTitle("Внимание")
            .setCancelable(false)
            .setMessage(Html.fromHtml("<b>Данное приложение собирает данные о местоположении устройства <p>(1) для получения точной стоимости поездки а также<p> <p>(2) для оценки возможности взятия ближайшего заказа даже когда приложение закрыто или не используется.</p></b>" +
                    " \n\nСледует понимать, что для расчета стоимости поездки не достаточно знать местоположение до и после того как приложение было закрыто или свернуто в не активное состояние, т.к. маршрут не является прямой линией. \n\n<p>Данные о местоположении НЕ ПЕРЕДАЮТСЯ третьим лицам, и НЕ ИСПОЛЬЗУЮТСЯ в рекламе или для поддержки рекламы.</p>"))
            .setPositiveButton("OK", (di, i) -> {
                // The flag is saved before the permission check, so the notice is not shown again
                // even if the user later denies permissions.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("dialog", true);
                editor.apply();
                    if (permissionsGranted()) {
                        initContext();
                        connectToServer();
                        initApplication();
                    }

            })
            .setIcon(android.R.drawable.ic_dialog_alert).show();
}


    /**
     * Every entry must be granted before startup continues. permissionsGranted requests only the
     * ones still missing.
     */
    String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE
    };
    private int PERMISSIONS_CODE = 999;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only denied results are collected. For example, if CAMERA and READ_PHONE_STATE are
        // denied, deniedCount is 2 and perms holds two entries; one dialog, for the first entry,
        // serves them all, as its buttons ask for or grant every missing permission at once.
        if (requestCode == PERMISSIONS_CODE) {
            HashMap<String, Integer> perms = new HashMap<String, Integer>();
            int deniedCount = 0;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED){
                    perms.put(permissions[i], grantResults[i]);
                    deniedCount++;
                }

            }
            if(deniedCount == 0){
                initContext();
                connectToServer();
                initApplication();
            }else {
                for (Map.Entry<String,Integer> pair : perms.entrySet()) {
                    String permissionName = pair.getKey();
                    int permissionResult = pair.getValue();
                    // This returns true when the user denied without choosing "don't ask again",
                    // so the system prompt can still be shown. False means only the app settings
                    // screen can grant the permission now.
                    boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                            permissionName);
                    // если нет разрешения и shouldShowRequestPermissionRationale ==true, то
                    // показываем диалог с объяснением
                    if (shouldShowRequestPermissionRationale){
                        showDialog("", "Для корректной работы приложения приложению необходим доступ к устройству",
                                "Разрешить", (dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                    // This re-requests the missing permissions; the answer comes
                                    // back into this method with the same request code.
                                    permissionsGranted();
                                }, "Нет, выйти с приложения", (dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                    finish();
                                }, false);
                    }

                    // не будет показано системное окно с запросом доступа
                    else {
                       showDialog("", "Вы отклонили  некоторые настройки", "Открыть настройки", (dialogInterface, i) -> {
                           dialogInterface.dismiss();
                           // Opens this package's system details page, where the user can grant
                           // the permissions by hand. The activity finishes, so startup begins
                           // again on the next launch.
                           Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                   Uri.fromParts("package", getPackageName(), null));
                           intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                           startActivity(intent);
                           finish();
                       }, "Выйти", (dialogInterface, i) -> {
                           dialogInterface.dismiss();
                           finish();
                       }, false);

                    }
                    break;
                }

            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Builds and shows a non-title dialog with two buttons. The returned dialog is not kept by any
     * caller here.
     */
    private androidx.appcompat.app.AlertDialog showDialog(String title, String msg, String positiveLabel,
                                   DialogInterface.OnClickListener positiveOnClickListener,
                                   String negativeLabel, DialogInterface.OnClickListener negativeOnClickListener,
                                   boolean isCancelAble) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(isCancelAble);
        builder.setPositiveButton(positiveLabel, positiveOnClickListener);
        builder.setNegativeButton(negativeLabel, negativeOnClickListener);

        androidx.appcompat.app.AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }
    /**
     * Returns true only when every entry in PERMISSIONS is already granted. Otherwise it starts an
     * asynchronous request for just the missing ones and returns false, and the result arrives in
     * onRequestPermissionsResult with PERMISSIONS_CODE.
     */
    private boolean permissionsGranted() {
        List<String> permissionsList = new ArrayList<>();
        for (String item : PERMISSIONS) {
            if(ContextCompat.checkSelfPermission(getApplicationContext(), item) != PackageManager.PERMISSION_GRANTED){
                permissionsList.add(item);
            }
        }
       if(!permissionsList.isEmpty()) {
           String[] stringsList = permissionsList.toArray(new String[0]);
           ActivityCompat.requestPermissions(this, stringsList, PERMISSIONS_CODE);
           return false;
       }else return  true;
    }


    private TextView textInfo;

    private String TAG = SplashActivity.class.getName();

    /**
     * Shows the version text, registers the network listener and starts the polling loop. textInfo
     * is assigned before the listener is added, so listener callbacks always find it set.
     */
    private void initApplication() {
        textInfo = (TextView) findViewById(R.id.splashInfo);
        textInfo.setTypeface(SmartTaxiContext.fontThin);
        textInfo.setText(String.format(getString(R.string.version_format), SmartTaxiContext.getAppVersion()));
        textInfo.bringToFront();

        token = SmartTaxiContext.sharedPreferences.getString(GlobalSettings.TokenKeyName, "");
        Log.d(TAG, "TOKEN " + token);
        InetProvider.getInstance().addListener(inetListener);
        start = new Runnable() {
            @Override
            public void run() {
                // testInternet runs first, and || stops early, so when the network is down GPS is
                // not checked and only the internet dialog appears. The runnable posts itself
                // again every 30 seconds until both checks pass.
                if (!testInternet() || !testGps())
                    handler.postDelayed(start, 30000);
                else {
                    connectionLogic();
                }
            }
        };
        handler = new Handler();
        // A zero delay still goes through the message queue, so the first check runs after
        // onCreate returns.
        handler.postDelayed(start, 0);

    }

    /**
     * The callbacks post to the UI thread because they change a view, and the thread that calls
     * them is chosen by InetProvider.
     */
    private InetListener inetListener = new InetListener() {
        @Override
        public void InetAvailable() {
            SplashActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textInfo.setText(String.format(SplashActivity.this.getString(R.string.version_format), SmartTaxiContext.getAppVersion()));
                }
            });
        }

        @Override
        public void InetUnavalable() {
            SplashActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textInfo.setText(R.string.msg_inet_problem);
                }
            });
        }
    };

    /**
     * When credentials are already stored it connects directly; otherwise it tries to get them
     * from the saved token.
     */
    private void connectionLogic() {
        connect = new Runnable() {
            @Override
            public void run() {
                if (!checkRequisites())
                    validateTokenAndConnect();
                else
                    connect();
            }
        };
        handler = new Handler();
        handler.postDelayed(connect, 0);

    }

    /**
     * With no token the user must log in again. With a token, the stored copy is blanked before
     * AuthTask runs, so a failed exchange leaves preferences without a token and the next launch
     * goes to AuthActivity.
     */
    private void validateTokenAndConnect() {
        if (TextUtils.isEmpty(token)) {
            Intent intent = new Intent(SplashActivity.this, AuthActivity.class);
            if (wrongReq)
                intent.putExtra("ShowError", true);
            startActivity(intent);
            finish();
        } else {

            SharedPreferences.Editor editor = SmartTaxiContext.sharedPreferences.edit();
            editor.putString(GlobalSettings.TokenKeyName, "");

            editor.apply();
            // Cancels an earlier AuthTask so only the newest result writes credentials and calls
            // connect.
            if (authTask != null)
                authTask.cancel(true);
            authTask = new AuthTask();
            authTask.execute();
        }
    }

    private class AuthTask extends AsyncTask<Void, Void, Void> {

        private AuthResult authResult;
        private boolean success;

        @Override
        protected Void doInBackground(Void... voids) {
            authResult = new AuthResult();
            try {
                authResult = SmartTaxiContext.getTaxi().authByToken(token);
                // A missing Status makes equals throw, and the catch turns that into a failure,
                // the same as a non-"ok" answer.
                success = authResult.Status.equals("ok");
            } catch (Exception e) {
                success = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (success) {
                // The four values written here are exactly the ones checkRequisites later
                // requires.
                SharedPreferences.Editor editor = SmartTaxiContext.sharedPreferences.edit();
                editor.putString(GlobalSettings.HostKeyName, authResult.ServerHost);
                editor.putInt(GlobalSettings.PortKeyName, authResult.ServerPort);
                editor.putString(GlobalSettings.LoginKeyName, authResult.Login);
                editor.putString(GlobalSettings.PasswordKeyName, authResult.Password);
                editor.apply();
            }
            // Called on both success and failure while the screen lives; connect re-checks
            // preferences and sends the user to AuthActivity with ShowError if the exchange stored
            // nothing usable.
            if (!isDestroyed())
                connect();
        }
    }


    private Runnable connect;

    /**
     * Requires all four stored values. Any older ConnectTask is cancelled before a new one starts,
     * so retries posted through the connect runnable do not overlap.
     */
    private void connect() {
        if (!checkRequisites()) {
            Intent intent = new Intent(SplashActivity.this, AuthActivity.class);
            intent.putExtra("ShowError", true);
            startActivity(intent);
            finish();
        } else {
            if (prepareTask != null)
                prepareTask.cancel(true);
            prepareTask = new ConnectTask();
            prepareTask.execute();
        }
    }

    private Handler handler;//переменная к к которой обрашаемся для отложенного запуска потоков
    private Runnable start;

    /**
     * Pads startup to at least GlobalSettings.DisplaySplashActivityMaxMilliSeconds. For example,
     * with a limit of 3000 and 1200 ms already passed, toWork is 1800 and the thread sleeps that
     * long; if 3500 ms passed, toWork is negative and no sleep happens. It is called from
     * onPostExecute, so the sleep runs on the main thread.
     */
    private void checkSplashScreenWorkTime() {
        long finishAt = SystemClock.elapsedRealtime(); // текущее значение реального времени
        long workTime = finishAt - _startAt; // сколько миллисекунд прошло с момента запуска сплеш экрана
        long toWork = GlobalSettings.DisplaySplashActivityMaxMilliSeconds - workTime; // отнимаем от максимального времени работы спалша, то времени, которое прошло
        if (toWork > 0)
            try {
                Thread.sleep(toWork); //если время работы не вышло, отображаем спалщ экран
            } catch (InterruptedException e) {

            }
    }

    class ConnectTask extends AsyncTask<Void, Void, Void> {
        private ResultMessage message;
        private boolean success;

        @Override
        protected Void doInBackground(Void... voids) {
            // A fresh message object is passed to connect so the controller can put a failure text
            // into it.
            message = new ResultMessage();

            try {
                success = SmartTaxiContext.getTaxi().connect(message);
            } catch (Exception e) {
                success = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (!success) {
                if (!TextUtils.isEmpty(message.text)) {
                    textInfo.setText(message.text);
                    // The server text is compared with a localized string, so this branch depends
                    // on the language SetLanguage picked. A wrong password retries through connect
                    // after 2 seconds instead of the usual 10.
                    if (message.text.contains(getString(R.string.connection_error_wrong_password))) {
                        wrongReq = true;
                        handler.postDelayed(connect, 2000);
                        return;
                    }
                } else if(!InetProvider.getInstance().IsInetAvailable())
                    textInfo.setText(R.string.msg_inet_problem);
                else
                    textInfo.setText(R.string.msg_no_connection);
                handler.postDelayed(connect, 10000);
            } else {
                checkSplashScreenWorkTime();
                // The update manager only starts when offline map data has a name.
                if (!TextUtils.isEmpty(OfflineMapHelper.getInstance().getDataName()))
                    UpdateManager.Start();
                // The driver manual screen takes priority over the map screen when the controller
                // allows it. Either way the splash finishes so back does not return here.
                Intent intent = SmartTaxiContext.getTaxi().canDisplayDriverManual()?new Intent(SplashActivity.this, DriverManualActivity.class):new Intent(SplashActivity.this, Helper.getMapActivity());
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * True only when login, password and host are non-empty and port is not 0. The defaults used
     * here make a missing key count as absent.
     */
    private boolean checkRequisites() {
        String login = SmartTaxiContext.sharedPreferences.getString(GlobalSettings.LoginKeyName, "");
        String pass = SmartTaxiContext.sharedPreferences.getString(GlobalSettings.PasswordKeyName, "");
        String host = SmartTaxiContext.sharedPreferences.getString(GlobalSettings.HostKeyName, "");
        int port = SmartTaxiContext.sharedPreferences.getInt(GlobalSettings.PortKeyName, 0);
        return !(TextUtils.isEmpty(login) || TextUtils.isEmpty(pass) || TextUtils.isEmpty(host) || port == 0);
    }

    private boolean testGps() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts here; network-based location being on does not pass this
        // check.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showGPSDisabledAlertToUser();
            return false;
        }
        return true;
    }

    /**
     * The network or GPS dialog shown last: the next check's dialog takes its place.
     */
    private AlertDialog shownAlert;

    /**
     * The dialog cannot be cancelled. Settings opens the location screen without scheduling
     * anything; the 30-second repost from start triggers the next check. Exit ends the process.
     */
    private void showGPSDisabledAlertToUser() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.msg_enable_gps).setCancelable(false).setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(callGPSSettingIntent);
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.action_exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                System.exit(0);
            }
        });
        AlertDialog alert = alertDialogBuilder.create();
        if (shownAlert != null)
            shownAlert.dismiss();
        shownAlert = alert;
        alert.show();
        // The message view exists only after show, which is why the gravity and font are set
        // afterwards.
        TextView messageText = (TextView) alert.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        messageText.setTypeface(SmartTaxiContext.fontLight);

    }

    private boolean testInternet() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);

        boolean isConnected = false;
        // Counts the device as online only when an active network exists and reports both
        // connected and available.
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                isConnected = activeNetwork.isConnected();
                if (!activeNetwork.isAvailable())
                    isConnected = false;
            }
        }

        if (!isConnected)
            showInternetDisabledAlertToUser();
        return isConnected;
    }

    private void showInternetDisabledAlertToUser() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.msg_enable_internet).setCancelable(false).setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent callWirelessSettingIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                startActivity(callWirelessSettingIntent);
                // The next run of start is moved to 30 seconds after the settings screen opens,
                // in place of the run that start itself already queued.
                handler.removeCallbacks(start);
                handler.postDelayed(start, 30000);
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.action_exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    dialog.cancel();
                    // The controller is disposed before exit if initContext created one. Any
                    // exception still ends the process.
                    if(SmartTaxiContext.getTaxi()!=null)
                        SmartTaxiContext.getTaxi().dispose();
                    System.exit(0);
                } catch (Exception e) {
                    System.exit(0);
                }

            }
        });
        AlertDialog alert = alertDialogBuilder.create();
        if (shownAlert != null)
            shownAlert.dismiss();
        shownAlert = alert;
        alert.show();
        TextView messageText = (TextView) alert.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        messageText.setTypeface(SmartTaxiContext.fontLight);

    }

    @Override
    protected void onDestroy() {
        // Pending start runs and the running connect are dropped here; the handler field holds
        // whichever handler initApplication or connectionLogic created last.
        if (handler != null)
            handler.removeCallbacks(start);
        if (prepareTask != null)
            prepareTask.cancel(true);
        InetProvider.getInstance().removeListener(inetListener);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(SmartTaxiContext.getTaxi()!=null)
            SmartTaxiContext.getTaxi().dispose();
        // Leaving the splash ends the whole process after the controller is released.
        System.exit(0);
    }

    /**
     * Fills the static SmartTaxiContext fields that every later step reads. Everything runs inside
     * one try, so a NameNotFoundException from getPackageInfo leaves all the later fields unset.
     */
    private void initContext() {
        //получени версии приложения
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            SmartTaxiContext.setAppVersion(packageInfo.versionName);
            SmartTaxiContext.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Must come before setTaxi's preference reads and before SetLanguage, both of which
            // read from these preferences.
            SmartTaxiContext.sharedPreferences = getSharedPreferences(GlobalSettings.PrefFileName, Context.MODE_PRIVATE);
            SmartTaxiContext.appContext = getApplicationContext();
            SmartTaxiContext.setTaxi(new TaxiController(SmartTaxiContext.appContext));
            SmartTaxiContext.fontThin = Typeface.createFromAsset(getAssets(), "ROBOTO-THIN.TTF");
            SmartTaxiContext.fontLight = Typeface.createFromAsset(getAssets(), "ROBOTO-LIGHT.TTF");
            SmartTaxiContext.fontRegular = Typeface.createFromAsset(getAssets(), "ROBOTO-REGULAR.TTF");
            SmartTaxiContext.isNightMode = SmartTaxiContext.sharedPreferences.getBoolean(GlobalSettings.IsNigthModeKey, false);
            // -1 is stored when the user never chose a distance.
            SmartTaxiContext.getTaxi().setDistanceForShowOrders(SmartTaxiContext.sharedPreferences.getInt(GlobalSettings.ShowOrdersInDistanceKeyName, -1));//показ ближайних заказов
            // Получение id языка из preferences
            SetLanguage();

            Logger.initLogger(SmartTaxiContext.getAppVersion());
            MapViewOfflineFactory.init();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            try {
                Logger.Write(e.toString());
            } catch (Exception ex) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Falls back to "ru" when no language is stored. It sets the JVM default locale and updates
     * the resources of the base context, so later getString calls use that language.
     */
    private void SetLanguage() {
        String langId = SmartTaxiContext.sharedPreferences.getString(GlobalSettings.Language, "ru");
        Locale locale = new Locale(langId);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    private void connectToServer() {

    }
}
