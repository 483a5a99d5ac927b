/*
 * Holds app-wide static constants: string key names, the preference file name, storage paths for
 * offline map and routing data, timeouts, intervals, size limits and map zoom bounds. Everything
 * is read directly as GlobalSettings.X without creating an instance. A few fields at the end are
 * not final, so they act as shared mutable state. The suppression annotation stops warnings about
 * constants that nothing references.
 */
package com.tms.smarttaxidriver.utils;

@SuppressWarnings("unused")
public class GlobalSettings {

    public static final String DeviceType = "Android";
    public static final int DeviceTypeAsInt = 2;

    /**
     * The offline map and routing folders below are built from this relative path, so changing it
     * moves all of them.
     */
    public static final String AndroidDataPath = "Android/data/com.tms.smarttaxi/files";
    public static final boolean AllowMockGps = true;
    public static final String ActivityNameKey = "activityname";

    public static final String Language = "lang";

    public static final String PrefFileName = "smarttaxisettings.pref";
    public static final boolean LogProtocol = true;
    public static final String TokenKeyName = "token";
    public static final String NextOrderKey = "nextorder";
    public static final String LoginKeyName = "login";
    public static final String PasswordKeyName = "password";
    /**
     * The misspelling is inside the key string itself; renaming the constant leaves the key
     * unchanged, but editing the literal changes it.
     */
    public static final String IsNigthModeKey = "isnigthmode";
    public static final String HostKeyName = "host";
    public static final String PortKeyName = "port";

    public static final String InstalledCompetitorsApps = "installedcompetitorsapps";
    public static final String DecimalMask = "#";

    public static final String LastOrderCompanyIdKeyName = "lastordercompanyid";
    public static final String LastOrderIdKeyName = "lastorderid";
    public static final String LastTakeOrderSecondsKeyName = "lasttakeorderseconds";
    public static final String LastTimeDeliveryOfCarSelectedSecondsKeyName = "lasttimedeliveryofcarselectedseconds";
    public static final String LastStopsCountKeyName = "laststopscount";
    public static final String LastStopsDurationSecondsKeyName = "laststopsdurationseconds";
    public static final String LastBoardingSecondsKeyName = "lastboardingseconds";
    public static final String LastDistanceKeyName = "lastdistance";

    public static final String FareMapVersionKeyName = "faremapversion";
    public static final String FareMapCacheKeyName = "faremapcache";

    public static final String NewOrderSoundKeyName = "newordersound";

    /**
     * Unlike the neighbouring keys, this value keeps a capital V, and string keys compare
     * case-sensitively.
     */
    public static final String RatesVersionKeyName = "ratesVersion";
    public static final String RatesCacheKeyName = "ratescache";

    public static final String DriverManualVersionKeyName = "drivermanualversion";
    public static final String DriverManualCacheKeyName = "drivermanualcache";

    public static final String GatewayUrlKeyName = "gatewayurl";

    /**
     * Boxed Integer values in milliseconds: 5000 here and 2000 on the next line.
     */
    public static final Integer OnPlaceRepeatCommandTimeout  = 5 * 1000;
    public static final Integer OnTakeOrderRepeatCommandTimeout = 2 * 1000;

    public static final double ReCalcDistanceToOrderIfMyNewPositionChangedOnNMeters = 100D;
    public static final int GetMessagesTimeOutSec = 60;
    public static final int SendMessagesIntervalSeconds = 15;
    public static final String ReadMessagesNews = "readedmessagesnews";
    public static final String ProxyDisabledFlag = "fail;proxydisabled";
    /**
     * These are evaluated once at class load, giving "Android/data/com.tms.smarttaxi/files/map"
     * and, for the updates folder, that path plus "/updates"; the routing pair follows the same
     * pattern.
     */
    public static final String OfflineMapFolderPath = AndroidDataPath + "/map";
    public static final String OfflineMapUpdatesFolder = OfflineMapFolderPath + "/updates";
    public static final String OfflineRoutingFolderPath = AndroidDataPath + "/routing";
    public static final String OfflineRoutingUpdatesFolder = OfflineRoutingFolderPath + "/updates";

    /**
     * The L suffix makes the product long: 500 * 1024 = 512000 bytes here and 450 * 1024 = 460800
     * below.
     */
    public static final long OfflineMapUpdatePartSizeBytes = 500 * 1024L;
    public static final long OfflineRoutingUpdatePartSizeBytes = 450 * 1024L;
    /**
     * Need to performing download update every X minutes
     */
    public static final int OfflineDataCheckForUpdatesIntervalMinutes = 60;
    /**
     * Max time without answer on update part
     */
    public static final long OfflineDataMaxTimeWithoutAnswerMin = 5L;
    /**
     * Timeout before send request for next part of update file
     */
    public static final int OfflineDataTimeOutBeforeNextPartRequestSeconds = 10;
    public static final String SentCloudMessagesTokenToServer = "sentTokenToServer";
    public static final String RegistrationOnCloudMessagesCompleted = "registrationComplete";

    public static final int RightMenuWindthInPersents = 11;

    /**
     * Every N milliseconds will be requested orders list from server
     */
    public static final int OrdersRepeatEvery = 10 * 1000;

    public static final String ShowOrdersInDistanceKeyName = "showordersindistance";

    public static final String ShowOrdersListFilterExplanationKeyName = "showorderslistfilterexplanation";

    public static final int MaxNetworkErrors = 3;

    public static final String OfflineMapDeviceInfoKey = "offlinemapdeviceinfo";

    public static final String OfflineRoutingDeviceInfoKey = "offlineroutingdeviceinfo";

    public static final int UpdateGpsPositionInterval = 500;

    public static final int GpsDefaultZoom = 18;
    public static final float GpsMinimalDistance = 50; // in meters

    public static final double DegreesDelta = 3;

    public static final long MapOrientationTimeout = 2000;

    public static final int GpsMaxZoom = 18;
    /**
     * Together with GpsMaxZoom, this bounds the zoom range to 11 through 18; GpsDefaultZoom equals
     * the upper bound.
     */
    public static final int GpsMinZoom = 11;

    public static final String LastOnPlaceExec = "lastonplaceexec";

    /**
     * Milliseconds to display splash screen on application starts
     */
    public static final Integer DisplaySplashActivityMaxMilliSeconds = GlobalSettings.OnTakeOrderRepeatCommandTimeout;

    /**
     * How many days keep display read messages
     */
    public static final Integer DontDisplayReadMessageAfterNDays = 3;

    /**
     * These fields are not final, so any code can reassign them at runtime and every later reader
     * sees the new value.
     */
    public static int DrawOfflineWayToClientEveryNSecond = 5;
    public static int DrawOfflineWayToClientEveryAfterNMeters = 25;

    public static int OrderAliveSeconds = 60;

    /**
     * In device message displayed only N characters
     */
    public static final Integer MaxCharactersInMessagePreview = 30;
}
