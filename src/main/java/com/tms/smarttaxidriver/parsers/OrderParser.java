/*
 * Turns dollar-separated server lines into OrderInfo objects, either as real orders or as wrappers
 * around news messages. getOrders and getMessages walk an array of lines, skip blank lines and the
 * "ok" status line, and pass each remaining line to parseOrderInfo or parseOrderAsNews. getOrders
 * switches to news parsing for every line after a bare "news" line. parseMyOrders reads a
 * status-prefixed response that holds a current order status and up to two order lines. Optional
 * trailing columns get defaults, so a shorter line still yields an object.
 */
package com.tms.smarttaxidriver.parsers;

import android.text.TextUtils;

import com.tms.smarttaxidriver.data.MessageNews;
import com.tms.smarttaxidriver.data.OrderAndCategory;
import com.tms.smarttaxidriver.data.OrderInfo;
import com.tms.smarttaxidriver.data.OrdersResponse;

import java.util.ArrayList;
import java.util.List;

public class OrderParser {
    /**
     * The result keeps input order, and a line the row parsers reject for having too few columns
     * is dropped without failing the batch. For example, {"ok", "<order line>", "news", "<news
     * line>"} gives one order followed by one news entry.
     */
    public OrderInfo[] getOrders(String[] lines) {

        List<OrderInfo> orders = new ArrayList<OrderInfo>();

        // lines after the "news" marker are parsed as news messages
        boolean parsingNews = false;
        for (String line : lines) {
            // TextUtils.isEmpty covers both null and zero-length lines, and the "ok" status line
            // carries no data.
            if (TextUtils.isEmpty(line) || line.length() == 0 || line.equals("ok"))
                continue;

            // Once set, the flag stays true for the rest of the array, so orders must come before
            // the marker.
            if (line.equals("news") == true) {
                parsingNews = true;
                continue;
            }

            OrderInfo oi;
            if (parsingNews) {
                oi = parseOrderAsNews(line);
            } else {
                oi = parseOrderInfo(line);
            }

            if (oi != null) {
                orders.add(oi);
            }
        }

        return orders.toArray(new OrderInfo[orders.size()]);
    }

    /**
     * Every non-blank line is treated as news, so no "news" marker is needed here.
     */
    public ArrayList<OrderInfo> getMessages(String[] lines) {

        ArrayList<OrderInfo> messages = new ArrayList<OrderInfo>();

        for (String line : lines) {
            if (TextUtils.isEmpty(line) || line.length() == 0 || line.equals("ok"))
                continue;

            OrderInfo oi = parseOrderAsNews(line);
            if (oi != null) {
                messages.add(oi);
            }
        }

        return messages;
    }


    /**
     * At least 10 columns are required: id, title, content, active flag, device type, driver id,
     * created date-time, created date, author and incoming flag. Column index 10 is never read,
     * and index 11, when present, holds the tick count.
     */
    public OrderInfo parseOrderAsNews(String line) {
        // The "$" is escaped because split takes a regex, where "$" anchors the end. String.split
        // also drops trailing empty strings, so a line whose last fields are empty has fewer
        // columns and can fail the length check.
        String[] columns = line.split("\\$");
        MessageNews news = new MessageNews();

        if (columns.length < 10) return null;
        int i = 0;
        news.Id = Integer.parseInt(columns[i++]);
        news.Title = columns[i++];
        news.Content = columns[i++];
        news.IsActive = columns[i++].equals("1");
        // An empty device type or driver id leaves that field as MessageNews initialised it, and
        // the index still advances so later columns stay aligned.
        if (columns[i].equals("") == false) {
            news.DeviceType = Integer.parseInt(columns[i]);
        }
        i++;
        if (columns[i].equals("") == false) {
            news.DriverId = Integer.parseInt(columns[i]);
        }
        i++;
        news.CreatedDateTime = columns[i++];
        news.CreatedDate = columns[i++];

        news.AuthorName = columns[i++];
        // The flag is parsed as an int first, so a non-numeric value throws NumberFormatException
        // instead of reading as false.
        news.Incoming = Integer.parseInt(columns[i++]) == 1;

        if (columns.length >= 12) {
            news.CreatedDateTimeAsTicks = Long.parseLong(columns[11]);
        } else news.CreatedDateTimeAsTicks = 0;
        // The news item is wrapped in an OrderInfo so news and orders can share one list and one
        // array type.
        OrderInfo info = new OrderInfo();
        info.NewsMessage = news;
        return info;
    }

    /**
     * The first 12 columns are required: origin company id, order id, phone, address, remarks,
     * bonus, lat, lng, area, own-company flag, origin company name and price. Each later column is
     * optional, and column index n is read only when length is at least n+1.
     */
    public OrderInfo parseOrderInfo(String line) {
        String[] columns = line.split("\\$");

        if (columns.length < 12) return null;

        int i = 0;
        OrderInfo info = new OrderInfo();
        info.OriginCompanyId = Integer.parseInt(columns[i++]);
        info.OrderId = Integer.parseInt(columns[i++]);
        info.Phone = columns[i++];
        info.Address = columns[i++];
        info.Remarks = columns[i++];
        info.Bonus = GeneralParser.getInstance().GetDoubleFromString(columns[i++]);
        info.Lat = GeneralParser.getInstance().GetDoubleFromString(columns[i++]);
        info.Lng = GeneralParser.getInstance().GetDoubleFromString(columns[i++]);
        info.Area = columns[i++];
        info.MyCompany = columns[i++].equals("1");
        info.OriginCompanyName = columns[i++];
        info.Price = GeneralParser.getInstance().GetDoubleFromString(columns[i++]);

        // The else branches still advance i, so i keeps matching the column index: 12 for
        // PriceInPercent, 13 for CategoryId, and so on.
        if (columns.length >= 13) {
            info.PriceInPercent = columns[i++].equals("1");
        } else {
            info.PriceInPercent = false;
            i++;
        }

        if (columns.length >= 14) {
            info.CategoryId = Integer.parseInt(columns[i++]);
        } else {
            info.CategoryId = 0;
            i++;
        }

        if (columns.length >= 15) {
            info.CategoryWeight = Integer.parseInt(columns[i++]);
        } else {
            info.CategoryWeight = 0;
            i++;
        }

        if (columns.length >= 16) {
            info.CategoryName = columns[i++];
        } else {
            info.CategoryName = "N/A";
            i++;
        }

        // An empty column 16 sets OrderDate to null. When the column is absent, OrderDate is not
        // assigned at all.
        if ((columns.length >= 17) && (columns[i].equals(""))) {
            info.OrderDate = null;
            i++;
        } else if (columns.length >= 17) {
            info.OrderDate = GeneralParser.getInstance().GetTimeFromString(columns[i++]);
        }

        // Tariff values at indices 17 to 21 use -1 for "not given", whether the column is missing
        // or empty. They are read with Double.parseDouble rather than GetDoubleFromString, and i
        // advances after each one regardless.
        if ((columns.length >= 18) && (columns[i].equals("") == false)) {
            info.InitialCost = Double.parseDouble(columns[i]);
        } else info.InitialCost = -1;

        i++;

        if ((columns.length >= 19) && (columns[i].equals("") == false)) {
            info.NextKmCost = Double.parseDouble(columns[i]);

        } else info.NextKmCost = -1;

        i++;

        if ((columns.length >= 20) && (columns[i].equals("") == false)) {
            info.KmIncluded = Double.parseDouble(columns[i]);
        } else info.KmIncluded = -1;

        i++;

        if ((columns.length >= 21) && (columns[i].equals("") == false)) {
            info.OneWaitingMinCost = Double.parseDouble(columns[i]);
        } else info.OneWaitingMinCost = -1;

        i++;

        if ((columns.length >= 22) && (columns[i].equals("") == false)) {
            info.FixedPrice = Double.parseDouble(columns[i]);
        } else info.FixedPrice = -1;

        i++;

        // Destination text defaults to "" and coordinates default to 0.0. For example, a 23-column
        // line gets its destination address, but empty remarks and 0.0 coordinates.
        if (columns.length >= 23) {
            info.DestinationAddress = columns[i++];
        } else info.DestinationAddress = "";
        if (columns.length >= 24) {
            info.DestinationRemarks = columns[i++];
        } else info.DestinationRemarks = "";
        if (columns.length >= 25) {
            info.DestinationLat = GeneralParser.getInstance().GetDoubleFromString(columns[i++]);
        } else info.DestinationLat = 0.0;
        if (columns.length >= 26) {
            info.DestinationLng = GeneralParser.getInstance().GetDoubleFromString(columns[i++]);
        } else info.DestinationLng = 0.0;

        // The car delivery time at index 26 is set through the setter only when the column is
        // present; otherwise it is left untouched.
        if (columns.length >= 27) {
            info.setTimeDeliveryOfCar(Integer.parseInt(columns[i]));
        }

        return info;
    }

    /**
     * Expects "ok", a status code, a current order line and a next order line. A null array or a
     * first element other than "ok" gives Success=false, with the second element as Message when
     * there is one. For example, {"ok","2","<order>"} gives status 2, a parsed CurrentOrder and an
     * unset NextOrder.
     */
    public OrdersResponse parseMyOrders(String[] split) {
        int i = 0;

        // The i++ here consumes the header, so i is 1 in both branches.
        if ((split == null) || (split[i++].equals("ok") == false)) {
            OrdersResponse orders = new OrdersResponse();
            orders.Success = false;
            if ((split != null) && (split.length > 1)) {
                orders.Message = split[i];
            } else orders.Message = "";
            return orders;
        } else {
            OrdersResponse orders = new OrdersResponse();
            orders.Success = true;
            orders.Message = "";

            orders.CurrentOrderStatus = Integer.parseInt(split[i++]);

            if (split.length > 2) {
                // CurrentOrder can still be null when parseOrderInfo rejects a line that has fewer
                // than 12 columns.
                orders.CurrentOrder = parseOrderInfo(split[i]);
            }
            i++;
            if (split.length > 3) {
                orders.NextOrder = parseOrderInfo(split[i]);
            }
            return orders;
        }

    }

    /**
     * Only the first three columns are read, as company id, order id and category id, and any
     * extra columns are ignored.
     */
    public OrderAndCategory parseOrderAndCategories(String line) {
        String[] columns = line.split("\\$");

        if (columns.length < 3) return null;
        int i = 0;

        OrderAndCategory order = new OrderAndCategory();
        order.OriginCompanyId = Integer.parseInt(columns[i++]);
        order.OrderId = Integer.parseInt(columns[i++]);
        order.CategoryId = Integer.parseInt(columns[i]);
        return order;
    }
}
