/*
 * One entry of the order list, either a real order or a news item or message carried in
 * NewsMessage. The entry's kind, returned by getOrderType, decides how Identifier builds its key.
 * The pricing fields decide getCalculationType, and the remaining methods build display text and
 * the short number.
 */
package com.tms.smarttaxidriver.data;

import android.location.Location;
import android.text.TextUtils;

import java.util.Date;
import java.util.Locale;

public class OrderInfo
{
    public String Phone;

    public String Address;

    public double Lng;
    public double Lat;

    public int CategoryId;
    public String CategoryName;
    public int CategoryWeight;

    public Date OrderDate;

    public String Remarks;

    public String DestinationAddress;

    public double DestinationLng;
    public double DestinationLat;

    public String DestinationRemarks;

    public int OrderId;
    public int OriginCompanyId;

    public boolean MyCompany;

    public MessageNews NewsMessage;

    public String Area;

    public boolean PriceInPercent;

    public double Bonus;
    public double Price;

    public double InitialCost;
    public double KmIncluded;
    public double NextKmCost;
    public double OneWaitingMinCost;
    public double FixedPrice;

    public boolean IsPrize;

    public boolean IsApproximateLength;

    public boolean DeliveryTimeSelected;
    public int TimeDeliveryOfCar;

    public String OriginCompanyName;

    public double LengthToOrder;
    public Location TaxiLocationWhenLengthToOrderCalculated;

    public void setTimeDeliveryOfCar(int value) {
        // The separate flag lets a chosen time of 0 be told apart from no choice at all.
        TimeDeliveryOfCar = value;
        DeliveryTimeSelected = true;
    }

    public String getFullAddress()
    {
        // String.format prints null parts as "null", so Address "A" with null Remarks gives "A
        // null".
        return String.format("%s %s", Address, Remarks);
    }

    public boolean canUseDestinationAddress()
    {
        // True when either destination part is non-empty; the other part may still be null and
        // print as "null".
        return (!TextUtils.isEmpty(DestinationAddress) || !TextUtils.isEmpty(DestinationRemarks));
    }

    public String getFullDestinationAddress()
    {
        if (canUseDestinationAddress())
        {
            return String.format("%s %s", DestinationAddress, DestinationRemarks);
        }
        else
        {
            return "";
        }
    }

    public OrderCalculationType getCalculationType()
    {
        // A positive fixed price wins over everything else. Otherwise an order from another
        // company with all four tariff values set (none equal to -1) uses SyncTariff, and
        // everything else falls back to Default. For example, FixedPrice 0, MyCompany false and
        // InitialCost -1 gives Default.
        if (FixedPrice > 0)
        {
            return OrderCalculationType.FixedPrice;
        }

        if (!MyCompany && InitialCost != -1 && KmIncluded != -1 && NextKmCost != -1 && OneWaitingMinCost != -1)
        {
            return OrderCalculationType.SyncTariff;
        }

        return OrderCalculationType.Default;
    }

    public OrderIdentifier Identifier()
    {
        // News and messages use origin company -99999 together with the news id, so their keys
        // cannot collide with a real order's key. NewsMessage is non-null in that branch because
        // getOrderType returns Order when it is null.
        if (getOrderType() == OrderType.Order)
        {
            return new OrderIdentifier(OriginCompanyId, OrderId);
        }
        else
        {
            // Для сообщений и новостей переделываем ID под сообщение, чтобы различать с заказами
            return new OrderIdentifier(-99999, NewsMessage.Id);
        }
    }

    public String messageCombined()
    {
        // Trimming drops the trailing space when Remarks is empty.
        return (Address + " " + Remarks).trim();
    }

    public String messageCombined(boolean includeRemarks)
    {
        // Throws NullPointerException when Address is null and remarks are left out.
        return includeRemarks ? messageCombined() : Address.trim();
    }

    public boolean hasCoordinates()
    {
        // Zero marks missing coordinates, and any negative latitude or longitude is also treated
        // as missing.
        return Lat > 0 && Lng > 0;
    }

    /**
     * Короткий номер заказа (последние четыре цифры)
     */
    public int shortOrderNumber()
    {
        // For 1234567 this gives 4567. Leading zeros are lost, so 1230045 gives 45.
        return OrderId % 10000;
    }

    @Override
    public String toString()
    {
        // Address "A" and Remarks "R" on order 1234567 print as "4567: A R".
        return String.format(Locale.ENGLISH, "%d: %s", shortOrderNumber(), messageCombined());
    }

    public OrderType getOrderType()
    {
        // No NewsMessage means a real order; otherwise MessageNews.isMessage separates messages
        // from news.
        return NewsMessage == null ? OrderType.Order : NewsMessage.isMessage() ? OrderType.Message : OrderType.News;
    }
}
