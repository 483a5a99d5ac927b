/*
 * Shared helper object for the driver app, covering geographic math (km distances, degree-minute
 * parsing, point-in-polygon), order distance checks and order text, time formatting, sizing of the
 * map's side panels, and status-bar notifications. Many methods read the taxi controller through
 * SmartTaxiContext.getTaxi(), so they depend on that controller and its last known location.
 * Distances chain: getDistanceToOrder calls GetDistanceBKmGradus, which converts degrees to
 * radians and calls GetDistanceBKm, and -1 marks an unknown distance. The static routing methods
 * all choose between offline and online task classes from UseOfflineRouting(), so a load and a
 * later overlay lookup only match while that setting is unchanged.
 */
package com.tms.smarttaxidriver.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.app.NotificationCompat;

import com.tms.smarttaxidriver.MapActivity;
import com.tms.smarttaxidriver.MapActivityOffline;
import com.tms.smarttaxidriver.OrderAdapter;
import com.tms.smarttaxidriver.R;
import com.tms.smarttaxidriver.SmartTaxiApplication;
import com.tms.smarttaxidriver.controllers.TaxiController;
import com.tms.smarttaxidriver.data.FaresMapPoint;
import com.tms.smarttaxidriver.data.OrderCalculationType;
import com.tms.smarttaxidriver.data.OrderInfo;
import com.tms.smarttaxidriver.tasks.CalcApproximateDistanceToOrderUsingOfflineRouting;
import com.tms.smarttaxidriver.tasks.CalcApproximateDistanceToOrderUsingOnlineRouting;
import com.tms.smarttaxidriver.tasks.LoadOfflineRoutingOnOfflineMapTask;
import com.tms.smarttaxidriver.tasks.LoadOnlineRoutingOnOfflineMapTask;

import java.net.InetAddress;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.overlay.Polyline;

// helper for some common static methods
public class Helper {

    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static Helper instance = null;
    /**
     * Earth radius in kilometres, so every distance returned by GetDistanceBKm and
     * GetDistanceBKmGradus is in km.
     */
    private final double Radius = 6371;// Радиус Земли

    private Helper() {}

    public static Helper getInstance() {
        if (instance == null)
            instance = new Helper();

        return instance;
    }

    /**
     * A read-only mount also counts as readable.
     */
    public boolean canReadFromExternalStorage() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Only a read-write mount counts; Logger checks this before every append.
     */
    public boolean canWriteToExternalStorage() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // ray casting: odd number of crossings means the point is inside the polygon
    public boolean PointIsInsideTheArea(double x, double y, List<FaresMapPoint> verts) {

        // A polygon needs at least three vertices, so fewer always reports the point as outside.
        if (verts.size() < 3) {
            return false;
        }

        // The copy has the first vertex appended, so the loop also tests the closing edge from the
        // last vertex back to the first.
        List<FaresMapPoint> vertices = new ArrayList<>();

        vertices.addAll(verts);
        vertices.add(verts.get(0));

        int intersectCount = 0;
        FaresMapPoint p = verts.get(0);
        for (int j = 1; j < vertices.size(); j++) {
            FaresMapPoint q = vertices.get(j % vertices.size());
            // x is compared with the Lat values and y with the Lng values, so callers pass
            // latitude as x. An edge counts when its Lat span holds x (lower end exclusive, upper
            // end inclusive) and the crossing lies at or beyond y.
            if (x > Math.min(p.Lat, q.Lat)) {
                if (x <= Math.max(p.Lat, q.Lat)) {
                    if (y <= Math.max(p.Lng, q.Lng)) {
                        // Edges whose ends share one Lat value are skipped, which also keeps the
                        // next line from dividing by zero.
                        if (p.Lat != q.Lat) {
                            // Lng at which the edge reaches Lat x, found by linear interpolation
                            // between p and q.
                            double xinters = (x - p.Lat) * (q.Lng - p.Lng) / (q.Lat - p.Lat) + p.Lng;
                            if (p.Lng == q.Lng || y <= xinters) {
                                intersectCount++;
                            }
                        }
                    }
                }
            }
            p = q;
        }
        // For a square and a point inside it, exactly one edge is crossed, so the count is 1,
        // which is odd, and the result is true; a point outside gives 0 or 2.
        return (intersectCount % 2) != 0;
    }

    /**
     * All arguments are milliseconds on the elapsedRealtime clock, and integer division truncates:
     * startPoint 5000, since 10000 and now 12500 give 7500 / 1000 = 7 seconds.
     */
    public long getSecondsSince(long startPoint, long since) {
        return ((long) Math.ceil(startPoint + SystemClock.elapsedRealtime() - since)) / 1000;
    }

    public long getSecondsSince(long since) {
        return getSecondsSince(0, since);
    }

    /**
     * Straight-line km from the taxi's last fix to the order. Returns -1 when the order has no
     * coordinates or there is no fix yet.
     */
    public double getDistanceToOrder(OrderInfo order) {

        if (order.hasCoordinates()) {
            Location lastKnownLocation = SmartTaxiContext.getTaxi().getLastKnowlocation();
            if (lastKnownLocation != null) {
                return getInstance().GetDistanceBKmGradus(
                        lastKnownLocation.getLatitude(),
                        lastKnownLocation.getLongitude(),
                        order.Lat,
                        order.Lng);
            }
        }

        return -1;
    }

    /**
     * Only answers true when the distance display is enabled. A routed approximate length within
     * MarkOrdersNear (inclusive) wins; otherwise the straight-line distance must be strictly below
     * it.
     */
    public boolean isOrderNearMe(OrderInfo order) {
        TaxiController taxi = SmartTaxiContext.getTaxi();

        if (taxi.IsDisplayDistanceToOrder) {
            double distance = getDistanceToOrder(order);

            if (order.IsApproximateLength && order.LengthToOrder <= SmartTaxiContext.getTaxi().MarkOrdersNear) {
                return true;
            }
            // distance > -1 rules out the unknown-distance sentinel.
            if (distance > -1 && distance < taxi.MarkOrdersNear) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule as isOrderNearMe but against a caller-given limit, with strict comparison for both
     * the routed length and the straight-line distance.
     */
    public boolean isOrderInDistance(OrderInfo order, int distance) {
        if (SmartTaxiContext.getTaxi().IsDisplayDistanceToOrder) {
            double calculatedDistance = getDistanceToOrder(order);

            if (order.IsApproximateLength && order.LengthToOrder < distance)
                return true;
            if (calculatedDistance > -1 && calculatedDistance < distance)
                return true;
        }
        return false;
    }


    /**
     * Takes an already computed distance and prints it without the "~" mark; passing -1 leaves the
     * distance out.
     */
    public String getOrderDesc(OrderInfo order,  double distanceToOrder,boolean showPrice, boolean showAdress) {
        if (order == null)
            return "Order is null";

        String fixedPrice = "";
        String area = "";
        // The "#" pattern prints the price as a whole number with no decimal part.
        DecimalFormat df = new DecimalFormat("#");

        if (showPrice && order.getCalculationType() == OrderCalculationType.FixedPrice) {
            // A price of 150 gives "150 <CURRENCY> - " ahead of the message.
            fixedPrice = df.format(order.FixedPrice) + " " + SmartTaxiContext.getTaxi().NationalCurrency.toUpperCase() + " - ";
        }

        if (order.hasCoordinates() && SmartTaxiContext.getTaxi().IsDisplayDistanceToOrder) {
            if (distanceToOrder != -1) {
                // String.format without a Locale uses the device's default decimal separator.
                area += String.format("%.2f %s", distanceToOrder,
                        SmartTaxiApplication.getContext().getString(R.string.distanse_km));
            }
        }
        
        if (!TextUtils.isEmpty(order.Area)) {
            // " - " goes in only when a distance was already written, so an area alone has no
            // leading separator.
            if (!TextUtils.isEmpty(area)) area += " - ";
            area += order.Area + SmartTaxiApplication.getContext().getString(R.string.area_kb);
        }

        // Result shape: optional price prefix, the upper-cased message, a newline, then the
        // distance/area line, which may be empty.
        return fixedPrice + order.messageCombined(showAdress).toUpperCase(Locale.US) + "\n" + area;
    }

    /**
     * Computes the distance itself through getDistanceToOrder and marks it with "~" as
     * approximate.
     */
    public String getOrderDesc(OrderInfo order, boolean showPrice, boolean showAdress) {

        if (order == null)
            return "Order is null";

        String fixedPrice = "";
        String area = "";
        DecimalFormat df = new DecimalFormat("#");

        if (showPrice && order.getCalculationType() == OrderCalculationType.FixedPrice) {
            fixedPrice = df.format(order.FixedPrice) + " " + SmartTaxiContext.getTaxi().NationalCurrency.toUpperCase() + " - ";
        }

        if (order.hasCoordinates() && SmartTaxiContext.getTaxi().IsDisplayDistanceToOrder) {
            double distanceToOrder = getDistanceToOrder(order);
            if (distanceToOrder != -1) {
                area += String.format("~%.2f %s", distanceToOrder,
                        SmartTaxiApplication.getContext().getString(R.string.distanse_km));
            }
        }
        
        if (!TextUtils.isEmpty(order.Area)) {
            if (!TextUtils.isEmpty(area)) area += " - ";
            area += order.Area + SmartTaxiApplication.getContext().getString(R.string.area_kb);
        }

        return fixedPrice + order.messageCombined(showAdress).toUpperCase(Locale.US) + "\n" + area;
    }

    /**
     * Starts from the address. The distance and area lines are added only when the order has
     * coordinates, so an order without them shows no area even if one is set.
     */
    public String getOrderShortInfo(OrderInfo order) {
        String result = order.Address;

        if (order.hasCoordinates()) {
            Location lastKnownLocation = SmartTaxiContext.getTaxi().getLastKnowlocation();
            if (lastKnownLocation != null) {
                double distanceToOrder = getInstance().GetDistanceBKmGradus(
                        lastKnownLocation.getLatitude(),
                        lastKnownLocation.getLongitude(),
                        order.Lat,
                        order.Lng);
                result += String.format("\n~%.2f  %s\n", distanceToOrder,
                        SmartTaxiApplication.getContext().getString(R.string.distanse_km));
            }
            
            if (!TextUtils.isEmpty(order.Area)) {
                result += order.Area + SmartTaxiApplication.getContext().getString(R.string.area_kb);
            }
        }

        return result;
    }

    /**
     * 3725 seconds gives h = 1, m = 2, s = 5 and so "1:02:05"; under one hour the hour part is
     * left out, as in "02:05".
     */
    public String TimeToString(long seconds) {
        String strMinute, strSecond, strTime;
        String strHour = "";
        try {
            // Вычисляем секунды
            long s = seconds % 60;
            // Получаем минуты
            long m = (seconds / 60) % 60;
            // Получаем часы
            long h = (seconds / 60) / 60;
            if (h > 0) {
                strHour = String.format(Locale.US, "%d:", h);
            }
            // Формируем минуты
            strMinute = String.format(Locale.US, "%02d", m);
            // Формируем секунды
            strSecond = String.format(Locale.US, "%02d", s);
            // The layout is [h:]mm:ss.
            strTime = String.format(Locale.US, "%s%s:%s", strHour, strMinute, strSecond);
        } catch (Exception e) {
            Logger.Write(e.getMessage());
            return "";
        }
        return strTime;
    }

    /**
     * Преобразует координаты из формата градусы+минуты в градусы + десятые доли
     *
     * @param geoPoint Градусы и минуты
     * @return Координаты в градусах
     */
    public double GetGeoPositionAtGradusWithSign(String geoPoint, String locationZone) {

        double koeff = 1;

        // N or E keeps the value positive; any other zone, null included, makes it negative.
        if ("N".equals(locationZone) ||
                "E".equals(locationZone))
            koeff = 1;
        else
            koeff = -1;

        return koeff * GetGeoPositionAtGradusUnsigned(geoPoint);
    }

    public double GetGeoPositionAtGradusUnsigned(String geoPoint) {
        // Широта и долгота приходит в виде строки (например 5524.07517, то есть 55 градусов и 24.07517 минуты)
        String strGrad = ""; //градусы
        String strMinSec = "";// минуты с долями
        double pointLocation = 0;

        // Minutes are the two digits before '.' plus the fraction, and degrees are everything
        // before them: "5524.07517" splits into "55" and "24.07517", giving 55 + 24.07517 / 60 ≈
        // 55.40125. A string without '.' or with fewer than two digits before it makes substring
        // throw.
        int index = geoPoint.indexOf('.');
        strGrad = geoPoint.substring(0, index - 2);
        strMinSec = geoPoint.substring(index - 2);

        pointLocation = (Double.valueOf(strGrad) + (Double.valueOf(strMinSec) / 60));

        return pointLocation;
    }

    /**
     * Haversine distance. All four arguments must already be in radians, and identical points
     * return 0 at once.
     */
    public double GetDistanceBKm(double lat1, double lon1, double lat2, double lon2) {
        if (lat1 == lat2 && lon1 == lon2) {
            return (0.0);
        }
        double dLon = lon2
                - lon1;
        double dLat = lat2
                - lat1;
        double a = 0.0;
        double c = 0.0;
        double d = 0.0;
        try {
            // a is the haversine of the central angle; c below turns it into the angle in radians.
            a = Math.sin(dLat / 2)
                    * Math.sin(dLat / 2)
                    + Math.sin(dLon / 2)
                    * Math.sin(dLon / 2)
                    * Math.cos(lat1)
                    * Math.cos(lat2);

            c = 2
                    * Math.atan2(Math.sqrt(a),
                    Math.sqrt(1 - a));

            // Angle times radius gives km; if the math throws, d stays 0.0.
            d = Radius * c;
        } catch (Exception ex) {

        }
        return (d);
    }

    public double GetRadiansFromGradus(double gradus) {
        return ((gradus * Math.PI) / 180);
    }

    /**
     * Degrees in, km out; any exception gives 0.0.
     */
    public double GetDistanceBKmGradus(double lat1, double lon1, double lat2, double lon2) {
        try {
            double a1 = GetRadiansFromGradus(lat1);
            double b1 = GetRadiansFromGradus(lon1);
            double a2 = GetRadiansFromGradus(lat2);
            double b2 = GetRadiansFromGradus(lon2);

            return GetDistanceBKm(a1, b1, a2, b2);
        } catch (Exception ex) {
            return 0.0;
        }

    }

    /**
     * In portrait the percentage applies to the screen height and sets panel heights; in landscape
     * it applies to the width and sets panel widths. Division happens before multiplication, so
     * 1920 px at 30 % gives (1920 / 100) * 30 = 19 * 30 = 570, not 576.
     */
    public void setButtonPanelWidth(Activity activity, int percentWidth)
    {   //check the current device orientation (portrait or landscape)
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int programWidth = 0;
        Configuration configInfo = activity.getResources().getConfiguration();

        if (configInfo.orientation == Configuration.ORIENTATION_PORTRAIT)// if current orientation is portrait
        {
            programWidth = displaymetrics.heightPixels;
            FrameLayout rightMenu = (FrameLayout) activity.findViewById(R.id.map_l_right_menu);
            ViewGroup.LayoutParams rightMenuParams = rightMenu.getLayoutParams();
            rightMenuParams.height = (programWidth/100)*percentWidth;// set rightMenuParams.height - this is the height of the button panel
            rightMenu.requestLayout();// Required for redrawing

            FrameLayout leftMenu = (FrameLayout) activity.findViewById(R.id.map_l_left_menu);
            ViewGroup.LayoutParams leftMenuParams = leftMenu.getLayoutParams();
            // The left panel copies the right panel's size so both stay equal.
            leftMenuParams.height = rightMenuParams.height;
            leftMenu.requestLayout();
        }
        else
        {   // if current orientation is landscape
            programWidth = displaymetrics.widthPixels;
            FrameLayout rightMenu = (FrameLayout) activity.findViewById(R.id.map_l_right_menu);
            ViewGroup.LayoutParams rightMenuParams = rightMenu.getLayoutParams();
            rightMenuParams.width = (programWidth/100)*percentWidth;// set rightMenuParams.width - this is the width of the button panel
            rightMenu.requestLayout();// Required for redrawing

            FrameLayout leftMenu = (FrameLayout) activity.findViewById(R.id.map_l_left_menu);
            ViewGroup.LayoutParams leftMenuParams = leftMenu.getLayoutParams();
            leftMenuParams.width = rightMenuParams.width;
            leftMenu.requestLayout();

        }
    }

    /**
     * Posts notification id 1, the id clearNotifications cancels. Tapping it opens the map
     * activity chosen by getMapActivity, and the text describes the current order with its address
     * but without its price.
     */
    public void createOrderNotification(Activity context) {

        Resources res = context.getResources();

        String text = res.getString(R.string.txt_notif_text);

        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.setClass(context.getApplicationContext(), Helper.getMapActivity());
        PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String notificationText = String.format(Locale.US, "%s %s", text,
                Helper.getInstance().getOrderDesc(SmartTaxiContext.getTaxi().CurrentOrder, false, true));

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context).setSmallIcon(R.drawable.order_icon)
                        .setContentTitle(res.getString(R.string.app_name)).setContentText(notificationText)
                        .setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = builder.build();
        // Auto-cancel is set on the built notification, so it is removed once tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(1, notification);
    }

    public void clearNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(1);
        }
    }

    // добавить уведомление в статус бар
    public void addIconToStatusBar() {

        // Uses id 100, the same id clearIconFromStatusBar cancels; any failure is only logged.
        try {
            Context ctx = SmartTaxiContext.appContext;
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(ctx).setSmallIcon(R.drawable.server_no_respond);
            builder.setContentTitle(ctx.getString(R.string.app_name)).setContentText(ctx.getString(R.string.msg_no_connection));
            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification n = builder.build();
            manager.notify(100, n);

        } catch (Exception e) {
            Logger.Write("Error occured while add icon to statusbar. Ex: {0}", e.toString());
        }
    }

    public void clearIconFromStatusBar() {
        try {
            // Errors are ignored, so calling this with nothing shown is harmless.
            NotificationManager manager = (NotificationManager) SmartTaxiContext.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(100);

        } catch (Exception e) {
            // never mind
        }
    }

    /**
     * A distance is recalculated when none was calculated yet, or when the taxi has moved more
     * than 0.1 km (100 m) since it was. With no current fix this returns false.
     */
    public boolean needToReCalcDistanceToOrder(OrderInfo order) {

        if (order.TaxiLocationWhenLengthToOrderCalculated == null) {
            return true;
        }

        Location location = SmartTaxiContext.getTaxi().getLastKnowlocation();
        if (location == null) {
            return false;
        }

        double distance = GetDistanceBKmGradus(order.TaxiLocationWhenLengthToOrderCalculated.getLatitude(), order.TaxiLocationWhenLengthToOrderCalculated.getLongitude(), location.getLatitude(), location.getLongitude());
        if (distance > GlobalSettings.ReCalcDistanceToOrderIfMyNewPositionChangedOnNMeters / 1000) {
            return true;
        }
        return false;
    }

    public boolean isMockSettingsON(Context context) {

        // Any stored value other than "0" counts as mock locations enabled.
        String str = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ALLOW_MOCK_LOCATION);

        return !str.equals("0");
    }

    // можно ли достучаться до сети
    public boolean isInetAvailable() {
        boolean isAvailable = false;
        try {
            // A lookup that throws, for example with no network, ends in false; a lookup that
            // completes ends in true.
            isAvailable = InetAddress.getByName("google.com").equals("");
        } catch (Exception e) {
            Logger.Write(e.toString());
            return false;
        }

        return !isAvailable;
    }

    public static Class getMapActivity() {
        // The offline map activity is used when the controller says to use the offline map.
        return SmartTaxiContext.getTaxi().UseOfflineMap() ? MapActivityOffline.class : MapActivity.class;
    }

    // routing
    public static void loadRoutingTaskOnOfflineMap(Context context, MapView mapView) {
        // Starts an async task that loads the route onto the given map view; the task class
        // follows the offline-routing setting.
        if (SmartTaxiContext.getTaxi().UseOfflineRouting()) {
            new LoadOfflineRoutingOnOfflineMapTask(context, mapView).execute();
        } else {
            new LoadOnlineRoutingOnOfflineMapTask(context, mapView).execute();
        }
    }

    public static Polyline getOfflineRoutingOverlay() {
        if (SmartTaxiContext.getTaxi().UseOfflineRouting()) {
            // Returns the overlay held by the task class matching the current setting, so it only
            // finds the route loaded by loadRoutingTaskOnOfflineMap while that setting is
            // unchanged.
            return LoadOfflineRoutingOnOfflineMapTask.getRoutingOverlay();
        }
        return LoadOnlineRoutingOnOfflineMapTask.getRoutingOverlay();
    }

    public static void calcApproximateDistanceToOrder(OrderInfo order, OrderAdapter.ViewHolder holder) {
        if (SmartTaxiContext.getTaxi().UseOfflineRouting()) {
            // Runs asynchronously; the task receives the order and the list row holder.
            new CalcApproximateDistanceToOrderUsingOfflineRouting().execute(order, holder);
        } else {
            new CalcApproximateDistanceToOrderUsingOnlineRouting().execute(order, holder);
        }
    }

    public static void offlineRoutingClearSettings() {
        if (SmartTaxiContext.getTaxi().UseOfflineRouting()) {
            // Clears the state held by the same task class that loadRoutingTaskOnOfflineMap used
            // under the current setting.
            LoadOfflineRoutingOnOfflineMapTask.clear();
        } else {
            LoadOnlineRoutingOnOfflineMapTask.clear();
        }
    }

    public boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            // Success means the package manager knows the package; NameNotFoundException means it
            // does not.
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // высчитать разницу в днях между датами
    public int getDaysDifference(Date d1, Date d2) {
        // A missing date gives 0 days.
        if (d1 == null || d2 == null)
            return 0;

        // Milliseconds are divided by 86,400,000 and rounded half up: 36 hours is 1.5 days, giving
        // 2. A d2 earlier than d1 gives a negative count.
        return (int) round((d2.getTime() - d1.getTime()) * 1.0 / (1000 * 60 * 60 * 24));
    }

    public static long round(double value) {
        if (value == 0.49999999999999994)
            return 0;

        // Half-up rounding: 2.5 gives 3 and -1.5 gives floor(-1.0) = -1.
        return (long) Math.floor(value + 0.5d);

    }

    public static boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();

        // Only the first entry of the running-process list is checked. It matches when that
        // entry is in the foreground and its importance-reason component, or its process name
        // when there is no component, is this app's package.
        ComponentName cn = appProcesses.get(0).importanceReasonComponent;
        return appProcesses.get(0).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && ((cn != null) ? cn.getPackageName().equals("com.tms.smarttaxidriver") : appProcesses.get(0).processName.equals("com.tms.smarttaxidriver"));
    }
}
