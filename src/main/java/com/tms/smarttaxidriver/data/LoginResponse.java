/*
 * Login reply: a success flag and message, the session, driver, company and category identity,
 * version strings for the manual, fare map and rates, ports and URLs, alert state, and many
 * switches that tune app behaviour. There is no logic. Unset object and Integer fields stay null,
 * and primitive fields default to zero or false, so an absent number cannot be told apart from a
 * real zero.
 */
package com.tms.smarttaxidriver.data;

import java.util.ArrayList;

public class LoginResponse
{
    public boolean IsUseRadiusCheck;

    public boolean Success;
    public String Message;
    public String Session;
    public String DriverManualVersion;
    public String NationalCurrency;
    public String FareMapVersion;
    public int Port;

    public boolean ShouldSetupTimeDeliveryOfCar;

    public String RoadServiceUrl;
    
    public String MapsUrl;

    public String CompanyName;
    public String DriverName;
    public String BoardNumber;
    public int CompanyId;
    public int DriverId;
    public int CategoryId;
    public int CategoryWeight;
    /**
     * Integer, so a missing master category stays null rather than becoming 0.
     */
    public Integer MasterCategoryId;
    public ArrayList<CompetitorApp> CompetitorsApps;

    public String RatesVersion;

    public boolean HasOpenOrders;

    public int StatusId;
    public double CurrentOrderRadius;
    public double NextOrderRadius;

    /**
     * Read together with the alert id and board number below, which describe the alert this driver
     * takes part in.
     */
    public boolean IsInAlertState;
    public int ParticipateInResqueAlertId;
    public String ParticipateInResqueAlertBoardNumber;

    public int SendAliveMessageWhenDriverIsNotFree;
    public int SendAliveMessageWhenDriverIsFree;

    public ArrayList<String> TimeDeliveryOfCarVariants;

    public double MarkOrdersNear;

    public String CloudMessagesGroupPrefix;

    public String OfflineMapName;
    public String OfflineRoutingName;

    public boolean IsDisplayDistanceToOrder;

    public boolean IsUseFreeTimeWaiting;
    public int FreeWaitingTime;

    public boolean DisplayAuthorNameInMessage;

    public boolean AllowMobileOrders;

    public boolean UseYandexMaps;

    public int CurrentPdaPort;

    public boolean IsNeedDrawWayToClient;

    public int DrawWayToClientEveryNSeconds;

}
