/*
 * Holds string command identifiers as public constants so callers share one spelling. The values
 * are short codes rather than the constant names, and many of them repeat the name's numeric
 * suffix. Changing a value alters the exact text that other code compares or sends, while renaming
 * a constant does not.
 */
package com.tms.smarttaxidriver.network;

public class PdaProtocolCommands {

    public static final String Alive23 = "alv23";
    public static final String AliveAndOrdersHash30138 = "alvAndHash30138";
    public static final String Login3231 = "lgn3231";
    public static final String GetFaresMap = "frmap";

    public static final String TakeNext3232 = "nxt3232";
    public static final String TakeCurrent3232 = "cur3232";
    public static final String SyncOrders3232 = "my3232";
    public static final String FinishOrder3232 = "fin3232";
    public static final String BadOrder3226 = "bad3226";
    public static final String GetCurrentOrders30138 = "lst30138";
    public static final String InstalledCompetitorsApps = "inscompapps";
    public static final String CheckBadOrderStatus3234 = "bad?3234";
    public static final String SetupTimeDeliveryOfCar = "stpdelcar";
    /**
     * OnBoard201 and OnPlace201 share a suffix in their names, but their values omit it.
     */
    public static final String OnBoard201 = "brd";

    public static final String OnPlace201 = "plc";
    public static final String GetRates31 = "rates31";
    public static final String SetMobileOrdersPreference = "setmobordpref";
    public static final String GetBalanceReport3231 = "getbalancereport3231";
    public static final String CheckAlertState = "chkaltsts";
    public static final String PrivateMessageToServer = "prvmsgtosrv";
    public static final String GetMessagesMoreThanId3187 = "msgmid3187";
    public static final String GetDriverManual = "drvmanual";

    /**
     * Offline map and offline routing each get three codes, for version info, latest version and a
     * file part, told apart only by the offmap or offrouting prefix.
     */
    public static final String OfflineMapGetVersionInfo = "offmapverinfo";
    public static final String OfflineMapGetVersion = "offmaplstver";
    public static final String OfflineMapGetFilePart = "offmapfilepart";

    public static final String OfflineRoutingGetVersionInfo = "offroutingverinfo";
    public static final String OfflineRoutingGetVersion = "offroutinglstver";
    public static final String OfflineRoutingGetFilePart = "offroutingfilepart";
    public static final String TakeFromStreet = "fromstreet";
    public static final String CloudMsgToken = "cloudmsgtoken";
}
