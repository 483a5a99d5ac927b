/*
 * Turns a split login reply into a LoginResponse. On "ok" it reads a fixed layout of fields by
 * index; otherwise it reports failure with the text at index 1. Fields 3 to 38 are required and
 * unguarded, so a short reply or a non-numeric number throws to the caller. Fields 39 to 42 are
 * optional and fall back to defaults when absent, and two helpers split the lists packed into
 * single fields.
 */
package com.tms.smarttaxidriver.parsers;

import com.tms.smarttaxidriver.data.CompetitorApp;
import com.tms.smarttaxidriver.data.LoginResponse;
import com.tms.smarttaxidriver.utils.Logger;

import java.util.ArrayList;

public class LoginParser {

    public LoginResponse parse3231(final String[] commands) {
        if (commands[0].equals("ok")) {
            LoginResponse lr = new LoginResponse();
            lr.Success = true;
            lr.Message = "";
            // Indices 1 and 2 are not read by this parser; driver data starts at index 3.
            lr.DriverName = commands[3];
            lr.BoardNumber = commands[4];
            lr.StatusId = Integer.parseInt(commands[5]);
            lr.HasOpenOrders = commands[6].equals("1");
            lr.IsInAlertState = commands[7].equals("1");
            lr.ParticipateInResqueAlertId = Integer.parseInt(commands[8]);
            lr.ParticipateInResqueAlertBoardNumber = commands[9];
            lr.AllowMobileOrders = commands[10].equals("1");
            lr.CategoryId = Integer.parseInt(commands[11]);
            lr.CategoryWeight = Integer.parseInt(commands[12]);
            lr.IsDisplayDistanceToOrder = commands[13].equals("1");

            // An empty field 14 leaves MasterCategoryId at its default instead of failing
            // parseInt.
            if (!commands[14].equals(""))
                lr.MasterCategoryId = Integer.parseInt(commands[14]);
            lr.SendAliveMessageWhenDriverIsFree = Integer.parseInt(commands[15]);
            lr.SendAliveMessageWhenDriverIsNotFree = Integer.parseInt(commands[16]);
            lr.FreeWaitingTime = Integer.parseInt(commands[17]);
            lr.MapsUrl = commands[18];

            lr.NationalCurrency = commands[19];
            lr.CurrentPdaPort = Integer.parseInt(commands[20]);
            lr.FareMapVersion = commands[21];
            lr.RatesVersion = commands[22];
            lr.IsUseFreeTimeWaiting = commands[23].equals("1");
            lr.MarkOrdersNear = Double.parseDouble(commands[24]);
            lr.IsNeedDrawWayToClient = commands[25].equals("1");
            lr.DrawWayToClientEveryNSeconds = Integer.parseInt(commands[26]);
            lr.RoadServiceUrl = commands[27];
            lr.CurrentOrderRadius = Double.parseDouble(commands[28]);
            lr.NextOrderRadius = Double.parseDouble(commands[29]);
            lr.IsUseRadiusCheck = commands[30].equals("1");
            lr.DriverManualVersion = commands[31];
            lr.CompetitorsApps = ParseCompetitorsApps(commands[32]);
            lr.CloudMessagesGroupPrefix = commands[33];
            lr.DriverId = Integer.parseInt(commands[34]);
            lr.CompanyName = commands[35];

            lr.UseYandexMaps = commands[36].equals("1");
            lr.DisplayAuthorNameInMessage = commands[37].equals("1");
            lr.CompanyId = Integer.parseInt(commands[38]);

            // Length checks let shorter replies parse: with 40 fields, OfflineMapName is read but
            // OfflineRoutingName becomes empty, delivery setup is false and the variants list is
            // empty.
            lr.OfflineMapName = commands.length <= 39 ? "" : commands[39];
            lr.OfflineRoutingName = commands.length <= 40 ? "" : commands[40];

            lr.ShouldSetupTimeDeliveryOfCar = commands.length > 41 && commands[41].equals("1");
            lr.TimeDeliveryOfCarVariants = commands.length > 42 ? parseTimeDeliveryOfCarVariants(commands[42]) : new ArrayList<String>();

            return lr;
        } else {
            LoginResponse lr = new LoginResponse();
            lr.Success = false;
            // A failure reply needs at least two fields; its second field becomes the message.
            lr.Message = commands[1];

            return lr;
        }
    }

    private ArrayList<String> parseTimeDeliveryOfCarVariants(String data) {
        try {
            ArrayList<String> timeDeliveryOfCarVariants = new ArrayList<>();
            // Variants are kept as strings, e.g. "15,30" gives "15" and "30"; an empty field gives
            // one empty entry.
            String[] parts = data.split(",");
            for (String s : parts) {
                timeDeliveryOfCarVariants.add(s);
            }
            return timeDeliveryOfCarVariants;
        }
        catch (Exception ex) {
            return new ArrayList<>();
        }
    }

    private ArrayList<CompetitorApp> ParseCompetitorsApps(final String value) {
        ArrayList<CompetitorApp> result = new ArrayList<>();

        try {
            // Entries are '$'-separated "id@name" pairs. The first malformed entry stops parsing
            // but keeps entries already added, e.g. "1@A$x@B" returns only app 1.
            String[] parts = value.split("\\$");
            for (String part : parts) {
                CompetitorApp ca = new CompetitorApp();
                String[] commandParts = part.split("@");
                ca.Id = Integer.parseInt(commandParts[0]);
                ca.AppName = commandParts[1];
                result.add(ca);
            }
        } catch (Exception ex) {
            Logger.Write(ex.toString());
        }

        return result;
    }
}
