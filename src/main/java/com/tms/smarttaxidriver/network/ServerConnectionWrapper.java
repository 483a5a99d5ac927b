/*
 * Turns driver-app actions into text commands on a TaxiConnection and interprets the replies. Most
 * replies are semicolon-separated fields, with "ok" or a failure word first and an optional
 * message second. One shared instance is created by setTaxiConnection and reached through
 * getInstance, so every caller uses whichever connection was set last. Request methods either hand
 * the reply to a parser class or test the first field themselves, copying the second field into a
 * ResultMessage when it exists. The get...Message and get...Command methods only build command
 * text; the matching action method or sendCommand sends it.
 */
package com.tms.smarttaxidriver.network;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import com.tms.smarttaxidriver.data.AliveResponse;
import com.tms.smarttaxidriver.data.BadOrderConfirmationStatus;
import com.tms.smarttaxidriver.data.DriverBalanceReport;
import com.tms.smarttaxidriver.data.FaresMapRegion;
import com.tms.smarttaxidriver.data.FinishedOrderInfo;
import com.tms.smarttaxidriver.data.HttpResult;
import com.tms.smarttaxidriver.data.LoginResponse;
import com.tms.smarttaxidriver.data.MutableDouble;
import com.tms.smarttaxidriver.data.OrderInfo;
import com.tms.smarttaxidriver.data.OrdersResponse;
import com.tms.smarttaxidriver.data.Rate;
import com.tms.smarttaxidriver.data.ResultMessage;
import com.tms.smarttaxidriver.data.TripCost;
import com.tms.smarttaxidriver.data.VersionBaseInfo;
import com.tms.smarttaxidriver.data.VersionInformationDto;
import com.tms.smarttaxidriver.parsers.AliveParser;
import com.tms.smarttaxidriver.parsers.BalanceParser;
import com.tms.smarttaxidriver.parsers.DriverManualParser;
import com.tms.smarttaxidriver.parsers.FaresMapParser;
import com.tms.smarttaxidriver.parsers.GeneralParser;
import com.tms.smarttaxidriver.parsers.LoginParser;
import com.tms.smarttaxidriver.parsers.OrderParser;
import com.tms.smarttaxidriver.parsers.RateParser;
import com.tms.smarttaxidriver.parsers.ResqueParser;
import com.tms.smarttaxidriver.parsers.TakeOrderParser;
import com.tms.smarttaxidriver.parsers.TaxiStatusParser;
import com.tms.smarttaxidriver.parsers.UpdatesGetVersionInfoParser;
import com.tms.smarttaxidriver.parsers.VersionBaseParser;
import com.tms.smarttaxidriver.utils.Logger;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ServerConnectionWrapper {

    /**
     * Null until setTaxiConnection first runs, so getInstance returns null before then; each later
     * call replaces it with a new wrapper around the given connection.
     */
    private static ServerConnectionWrapper instance;

    public static ServerConnectionWrapper getInstance() {
        return instance;
    }

    public static void setTaxiConnection(TaxiConnection connection) {
        instance = new ServerConnectionWrapper(connection);
    }

    private TaxiConnection connection;

    private ServerConnectionWrapper(TaxiConnection connection) {
        this.connection = connection;
    }

    /**
     * Logs in and checks the reply for a successful login that names a nonzero port different from
     * OriginPort. In that case it logs out, moves both Port and OriginPort to that port and logs
     * in again. For example, OriginPort 5000 and CurrentPdaPort 5001 give a second login on 5001,
     * and 5001 is saved under the "port" preference only if that second login succeeds. The reply
     * returned comes from the last attempt, and a failed second attempt still leaves the
     * connection on the new port in memory.
     */
    public LoginResponse connect() {
        String[] response = connection.Connect();
        LoginResponse loginResponse = new LoginParser().parse3231(response);
        if (loginResponse.Success
                && loginResponse.CurrentPdaPort != 0
                && connection.OriginPort != loginResponse.CurrentPdaPort) {
            connection.Logout();
            connection.Port = connection.OriginPort = loginResponse.CurrentPdaPort;
            response = connection.Connect();
            loginResponse = new LoginParser().parse3231(response);
            if (loginResponse.Success) {
                SharedPreferences.Editor editor = SmartTaxiContext.sharedPreferences.edit();
                editor.putInt("port", loginResponse.CurrentPdaPort);
                editor.apply();
            }
        }
        return loginResponse;
    }

    public OrderInfo[] getOrders(ResultMessage resultMessage) {
        String data = connection.SendMessageAndGetStringGZipped(false, "lst30138");
        String[] split = data.split(";");
        if (split[0].equals("ok")) {
            // Index 0 still holds "ok", so the parser receives the whole split array. A reply of
            // just "ok", or "ok;" with nothing after it, splits to one field and means no orders.
            if (split.length >= 2 && !TextUtils.isEmpty(split[1].trim()) && split[1].trim().length() > 0) {
                return new OrderParser().getOrders(split);
            } else {
                return new OrderInfo[0];
            }
        } else {
            // A reply such as "fail;Blocked" puts "Blocked" in resultMessage.text and yields an
            // empty array, so an empty result alone does not tell an error from having no orders.
            if (split.length > 1)
                resultMessage.text = split[1];
            return new OrderInfo[0];
        }
    }

    public ArrayList<OrderInfo> getMessages(ResultMessage resultMessage, Integer messageId) {
        // Same reply handling as getOrders, with the message id sent as an argument;
        // String.valueOf turns a null id into the text "null".
        String data = connection.SendMessageAndGetStringGZipped(false, "msgmid3187", String.valueOf(messageId));
        String[] split = data.split(";");
        if (split[0].equals("ok")) {
            if (split.length >= 2 && !TextUtils.isEmpty(split[1].trim()) && split[1].trim().length() > 0) {
                return new OrderParser().getMessages(split);
            } else {
                return new ArrayList<OrderInfo>();
            }
        } else {
            if (split.length > 1)
                resultMessage.text = split[1];
            return new ArrayList<OrderInfo>();
        }
    }

    public SparseArray<Rate> getRates() throws Exception {
        String data = connection.SendMessageAndGetStringGZipped(false, "rates31");
        // RateParser reports an unusable reply by returning null, which becomes a coded exception
        // here rather than an empty result; getFaresMap does the same with its parser.
        SparseArray<Rate> result = new RateParser().parse31(data);
        if (result == null)
            throw new Exception("0029: Failed to get taxi rates");
        return result;
    }

    public List<FaresMapRegion> getFaresMap() throws Exception {
        String data = connection.SendMessageAndGetStringGZipped(false, "frmap");
        List<FaresMapRegion> result = new FaresMapParser().parse(data);
        if (result == null)
            throw new Exception("0031: Failed to get fares map");
        return result;
    }

    public DriverBalanceReport getBalanceReport() {
        String[] response = connection.SendMessage(false, "getbalancereport3231");
        return new BalanceParser().parse3231(response);
    }

    /**
     * Sends latitude then longitude, each formatted by GeneralParser, and reads the reply with
     * parse30135; alive sends the same pair under a different command and parser method.
     */
    public AliveResponse aliveAndOrdersHash(double latitude, double longitude) {
        String[] response =
                connection.SendMessage(false, "alvAndHash30138",
                        GeneralParser.getInstance().DoubleToString(latitude),
                        GeneralParser.getInstance().DoubleToString(longitude));
        return new AliveParser().parse30135(response);
    }

    public AliveResponse alive(double latitude, double longitude) {
        String[] response =
                connection.SendMessage(
                        false, "alv23",
                        GeneralParser.getInstance().DoubleToString(latitude),
                        GeneralParser.getInstance().DoubleToString(longitude));
        return new AliveParser().parse(response);
    }

    public boolean setStatus(int status, ResultMessage resultMessage) {
        String[] response =
                connection.SendMessage(false, "statusset", String.valueOf(status));
        return new TaxiStatusParser().parseSetStatusResponse(response, resultMessage);
    }

    /**
     * Sends "1" to allow and "0" to forbid. Only a first reply field of "ok" gives true; any
     * exception, such as from a null or empty reply, is logged and gives false.
     */
    public boolean setAllowMobileOrders(boolean allow) {
        try {
            String[] response =
                    connection.SendMessage(false, "setmobordpref", allow ? "1" : "0");

            if (response[0].equals("ok"))
                return true;
            else
                return false;
        } catch(Exception ex) {
            Logger.Write(ex.toString());
            return false;
        }
    }

    public OrdersResponse takeCurrent(int originCompanyId, int orderId) {
        // Unlike most requests here, takeCurrent and takeNext pass true as the first SendMessage
        // argument.
        String[] response =
                connection.SendMessage(true, "cur3232", String.valueOf(originCompanyId), String.valueOf(orderId));
        return new OrderParser().parseMyOrders(response);
    }

    public OrdersResponse takeNext(int originCompanyId, int orderId) {
        String[] response =
                connection.SendMessage(true, "nxt3232", String.valueOf(originCompanyId), String.valueOf(orderId));
        return new OrderParser().parseMyOrders(response);
    }

    public OrdersResponse syncOrders() {
        // Runs before the my-orders request, so whatever the lazy kicker sends reaches the server
        // before the order list is fetched.
        SmartTaxiContext.getTaxi().lazyKicker.SendAllMessages();
        String[] myOrdersResponse = connection.SendMessage(false, "my3232");
        return new OrderParser().parseMyOrders(myOrdersResponse);
    }

    /**
     * Only composes the command text without sending it. Longitude comes before latitude here, the
     * reverse of the alive commands.
     */
    public String getOnBoardMessage(int originCompanyId, int orderId,
                                    long timeDiff, double longitude, double latitude) {
        return connection.ComposeMessage(
                        "brd",
                        String.valueOf(originCompanyId),
                        String.valueOf(orderId),
                        String.valueOf(timeDiff),
                        GeneralParser.getInstance().DoubleToString(longitude),
                        GeneralParser.getInstance().DoubleToString(latitude));
    }

    public String getOnPlaceMessage(int originCompanyId, int orderId, long timeDiff) {
        return connection.ComposeMessage(
                        "plc",
                        String.valueOf(originCompanyId),
                        String.valueOf(orderId),
                        String.valueOf(timeDiff));
    }

    public String getBadOrderMessage(int originCompanyId, int orderId,
                                     long timeDiff, String reason, String uuid) {
        return connection.ComposeMessage("bad3226",
                        String.valueOf(originCompanyId),
                        String.valueOf(orderId),
                        String.valueOf(timeDiff),
                        reason,uuid);
    }

    /**
     * Fields go out in this order: company, order, timeDiff, distance, tripCost, fare,
     * waitingTime, waitingCost, bonus. That order differs from the parameter order. The doubles go
     * through DoubleToShortString, except bonus, which uses String.valueOf, so a bonus of 5 is
     * sent as "5.0".
     */
    public String getFinishOrderMessage(int originCompanyId, int orderId, double distance,
                                        double tripCost, long timeDiff, long waitingTime, double waitingCost,double fare,
                                        double bonus) {
        return connection.ComposeMessage(
                        "fin3232",
                        String.valueOf(originCompanyId),
                        String.valueOf(orderId),
                        String.valueOf(timeDiff),
                        GeneralParser.getInstance().DoubleToShortString(distance),
                        GeneralParser.getInstance().DoubleToShortString(tripCost),
                        GeneralParser.getInstance().DoubleToShortString(fare),
                        String.valueOf(waitingTime),
                        GeneralParser.getInstance().DoubleToShortString(waitingCost),
                        String.valueOf(bonus));
    }

    public int takeOrderFromStreet(ResultMessage resultMessage) throws Exception {
        String[] response = connection.SendMessage(true, "fromstreet");
        return new TakeOrderParser().parseResponseFromStreet(response, resultMessage);
    }

    /**
     * Reduces the reply to three outcomes. No reply, or an empty first field, is InetError with a
     * connection hint in output.text; "ok" is Success; any other first word is Fail with the
     * server's text when a second field exists. A failure word with no message, and any exception,
     * also give InetError but leave output.text untouched.
     */
    public HttpResult onPlace(int originCompanyId, int orderId, long timeDiff, ResultMessage output) {
        try {
            String onPlaceMessage = getOnPlaceMessage(originCompanyId, orderId, timeDiff);
            String[] response = connection.SendMessage(true, onPlaceMessage);
            if (response == null || response.length < 1 || response[0].equals("")) {
                output.text = "Проверьте интернет соединение";
                return HttpResult.InetError;
            } else if (response[0].equals("ok")) {
                return HttpResult.Success;
            } else { // result = fail;
                if (response.length > 1) {
                    output.text = response[1];
                    return HttpResult.Fail;
                } else {
                    return HttpResult.InetError;
                }
            }
        } catch (Exception e) {
            Logger.Write("Error occurred when call onPlace. Ex: %s", e.toString());
            return HttpResult.InetError;
        }
    }

    /**
     * Maps "refused" to keep working on the order and "confirmed" to the bad order being accepted.
     * "fail", any other word, and any exception fall through to WaitingConsidering. A "fail" reply
     * without a message field throws on response[1] and is caught, so it ends there too.
     */
    public BadOrderConfirmationStatus getOrderStatusFromServer(int originCompanyId, int orderId) {
        try {
            String[] response =
                    connection.SendMessage(false,
                            "bad?3234", String.valueOf(originCompanyId), String.valueOf(orderId));
            if (response[0].equals("refused")) {
                Logger.Write("Order is considered to be true. Continue waiting for client");
                return BadOrderConfirmationStatus.ContinueWorkingOnOrder;
            } else if (response[0].equals("confirmed")) {
                Logger.Write("Order is considered to be false. We can work with another order");
                return BadOrderConfirmationStatus.BadOrderConfirmed;
            } else if (response[0].equals("fail")) {
                Logger.Write("Fail with message %s", response[1]);
            }
        } catch (Exception ex) {
            Logger.Write(ex.toString());
        }
        return BadOrderConfirmationStatus.WaitingConsidering;
    }

    /**
     * ResqueParser writes the coordinates it reads into the two MutableDouble holders, which act
     * as output parameters beside the boolean result.
     */
    public boolean resque(int alertId,
                          MutableDouble latitude, MutableDouble longitude) {
        String[] response =
                connection.SendMessage(false, "resque", String.valueOf(alertId));
        return new ResqueParser().parseResqueResponse(response, latitude, longitude);
    }

    /**
     * Sends the finish command and ignores the reply. Exceptions are only logged, so the caller
     * gets no sign of failure; onBoard and badOrder behave the same way.
     */
    public void finishOrder(OrderInfo order, double distance,
                            FinishedOrderInfo finishedOrderInfo, TripCost tripCost,
                            long timeDiff) {
        try {
            String message =
                    getFinishOrderMessage(
                            order.OriginCompanyId, order.OrderId,
                            distance, tripCost.TripCost, timeDiff,
                            finishedOrderInfo.WaitingSeconds,
                            finishedOrderInfo.WaitingCost,
                            finishedOrderInfo.Fare,
                            finishedOrderInfo.Bonus);

            connection.SendMessage(false, message);
        } catch (Exception ex) {
            Logger.Write(ex.toString());
        }
    }

    public void onBoard(OrderInfo order, long timeDiff, double longitude, double latitude) {
        try {
            String onBoardMessage =
                    getOnBoardMessage(order.OriginCompanyId, order.OrderId,
                            timeDiff, longitude, latitude);
            connection.SendMessage(false, onBoardMessage);
        } catch (Exception ex) {
            Logger.Write(ex.toString());
        }
    }

    public void badOrder(OrderInfo orderInfo, long timeDiff, String reason) {
        try {
            // A fresh UUID is made on each call, so repeated reports for the same order each carry
            // a different id.
            String uuid = UUID.randomUUID().toString();
            String badOrderMessage =
                    getBadOrderMessage(
                            orderInfo.OriginCompanyId, orderInfo.OrderId,
                            timeDiff, reason,uuid);
            connection.SendMessage(false, badOrderMessage);
        } catch (Exception ex) {
            Logger.Write(ex.toString());
        }
    }

    /**
     * There is no try block here, so exceptions from the connection reach the caller, unlike in
     * the other send-only methods.
     */
    public void sendAlert() {
        String alertMessage = getAlertMessage();
        connection.SendMessage(false, alertMessage);
    }

    public String getDriverManual() {
        String data = connection.SendMessageAndGetStringGZipped(false, "drvmanual");
        return new DriverManualParser().parse(data);
    }

    public void sendInstalledCompetitorsApps(ArrayList<Integer> appIds) {
        // Joins the ids into one field with a "$" before each, so no ";" separators are added. For
        // example, [3, 7] gives "$3$7", and an empty list gives an empty field.
        String args = "";
        for (Integer appId : appIds)
            args += "$" + appId;
        String message = connection.ComposeMessage("inscompapps",args);
        connection.SendMessage(false,message);
    }

    public void sendDriverCloudMessageToken(String cloudMessageToken)
    {
        String message = connection.ComposeMessage("cloudmsgtoken",cloudMessageToken);
        connection.SendMessage(false,message);
    }

    /**
     * Returns the id from the second field of an "ok" reply, or -1 for any other first field. A
     * non-numeric id throws NumberFormatException to the caller.
     */
    public Integer sendPrivateMessageToServer(String message) {
        String uuid = UUID.randomUUID().toString();
        String sendMessage = connection.ComposeMessage("prvmsgtosrv",message,uuid);
        String[] response = connection.SendMessage(false,sendMessage);
        if (response[0].equals("ok"))
            return Integer.parseInt(response[1]);

        return -1;
    }

    /**
     * True only for a reply of "ok" with second field 1. Other replies, and exceptions such as a
     * missing second field, give false.
     */
    public boolean hasActiveAlert()
    {
        try {
            String[] response = connection.SendMessage(false,"chkaltsts");
            if (response[0].equals("ok") && Integer.parseInt(response[1]) == 1)
                return true;
        } catch(Exception ex) {
            Logger.Write(ex.toString());
        }
        return false;
    }

    /**
     * Logs and returns null instead of throwing when the request or parsing fails;
     * getOfflineRoutingVersion does the same for its command.
     */
    public VersionBaseInfo getOfflineMapVersion(){
        try {
            return getOfflineDataVersion("offmaplstver");
        } catch (Exception ex) {
            Logger.Write("Get offline map version ex: " + ex.toString());
            return null;
        }
    }

    public VersionBaseInfo getOfflineRoutingVersion(){
        try {
            return getOfflineDataVersion("offroutinglstver");
        } catch (Exception ex) {
            Logger.Write("Get offline routing version ex: " + ex.toString());
            return null;
        }
    }

    private VersionBaseInfo getOfflineDataVersion(String command) {
        String[] response = connection.SendMessage(false, command);
        return new VersionBaseParser().getBaseInfo(response);
    }

    public VersionInformationDto getOfflineMapVersionInfo(String packageName) {
        return getOfflineDataVersionInfo("offmapverinfo", packageName);
    }

    public VersionInformationDto getOfflineRoutingVersionInfo(String packageName){
        return getOfflineDataVersionInfo("offroutingverinfo", packageName);
    }

    /**
     * Shared by the map and routing variants, which differ only in the command name.
     */
    private VersionInformationDto getOfflineDataVersionInfo(String command, String packageName) {
        String[] response = connection.SendMessage(false, command, packageName);
        return new UpdatesGetVersionInfoParser().Parse(response);
    }

    /**
     * Requests length bytes starting at offset of the named package and returns the raw bytes
     * unparsed. The command string comes from the caller rather than being fixed here.
     */
    public byte[] getOfflineDataFilePart(String command, String packageName, long offset, long length){
        return connection.SendMessageAndGetBytes(false, command, packageName,
                String.valueOf(offset), String.valueOf(length));
    }

    /**
     * Same outcome mapping as onPlace, applied to any prebuilt command such as one from
     * getSetupTimeDeliveryOfCarCommand. ignoreIfError is passed straight through as the first
     * SendMessage argument.
     */
    public HttpResult sendCommand(String command, boolean ignoreIfError, ResultMessage output) {
        try {
            String[] response = connection.SendMessage(ignoreIfError, command);
            if (response == null || response.length < 1 || response[0].equals("")) {
                output.text = "Проверьте интернет соединение";
                return HttpResult.InetError;
            } else if (response[0].equals("ok")) {
                return HttpResult.Success;
            } else { // result = fail;
                if (response.length > 1) {
                    output.text = response[1];
                    return HttpResult.Fail;
                } else {
                    return HttpResult.InetError;
                }
            }

        } catch (Exception e) {
            Logger.Write("Error occurred when call command %s. Ex: %s", command, e.toString());
            return HttpResult.InetError;
        }
    }

    public String generateCommand(String... args){
        return connection.ComposeMessage(args);
    }
    /**
     * Only builds the command text; passing it to sendCommand is what actually sends it.
     */
    public String getSetupTimeDeliveryOfCarCommand(int orderCompanyId, int orderId, int timeToDelivery){
        return generateCommand("stpdelcar", String.valueOf(orderCompanyId), String.valueOf(orderId), String.valueOf(timeToDelivery));
    }

    public String getAlertMessage() {
        return "alert";
    }
}
