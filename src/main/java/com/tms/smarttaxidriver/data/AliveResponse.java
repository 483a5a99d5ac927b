/*
 * Reply fields for an alive request. They hold hashes for orders and news, the current and next
 * order ids each paired with its origin company, a nullable highest message id, and the alert id,
 * board number and position.
 */
package com.tms.smarttaxidriver.data;

public class AliveResponse
{
    public String OrdersHash;
    public int CurOrderId;
    public int CurOriginCompanyId;
    public int NextOrderId;
    public int NextOriginCompanyId;
    public String NewsHash;
    
    /**
     * Integer rather than int, so an absent value stays null instead of reading as 0.
     */
    public Integer MaxMessageId;

    public String AlertBoardNumber;
    public double AlertLat;
    public double AlertLng;
    public int AlertId;
}
