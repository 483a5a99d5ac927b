/*
 * Kinds of list entry; OrderInfo.getOrderType chooses among them.
 */
package com.tms.smarttaxidriver.data;

public enum OrderType {
    Order,
    News,
    Message
}
