/*
 * Reply with a success flag and message, the current and next orders, and a status code for the
 * current order.
 */
package com.tms.smarttaxidriver.data;

public class OrdersResponse
{
    public boolean Success;
    public String Message;

    public OrderInfo CurrentOrder;
    public OrderInfo NextOrder;
    public int CurrentOrderStatus;
}
