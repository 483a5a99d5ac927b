/*
 * How an order's price is computed; OrderInfo.getCalculationType picks the value.
 */
package com.tms.smarttaxidriver.data;

public enum OrderCalculationType
{
   Default,
   SyncTariff,
   FixedPrice
}
