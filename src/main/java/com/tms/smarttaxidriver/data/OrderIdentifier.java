/*
 * Identifies an order by its origin company and order id. It also offers helpers for the empty
 * identifier and for comparing OrderInfo objects.
 */
package com.tms.smarttaxidriver.data;

public class OrderIdentifier {

    public int OriginCompanyId;
    public int OrderId;

    public OrderIdentifier(int originCompanyId, int orderId) {
        OriginCompanyId = originCompanyId;
        OrderId = orderId;
    }

    public static OrderIdentifier None() {
        return new OrderIdentifier(0, 0);
    }

    /**
     * Named Equals, so it does not override Object.equals, and hash-based collections keep
     * comparing by identity. Any other argument type throws ClassCastException.
     */
    public boolean Equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }

        OrderIdentifier other = (OrderIdentifier) obj;
        return OriginCompanyId == other.OriginCompanyId && OrderId == other.OrderId;
    }

    public static boolean Different(OrderInfo a, OrderInfo b)
    {
        // True when exactly one side is null, or when equals reports a difference. OrderInfo does
        // not override equals, so two separate objects with the same data count as different.
        return (a == null && b != null) || (a != null && b == null) || (a != null && b != null && !a.equals(b));
    }

    public static OrderIdentifier GetIdentifier(OrderInfo orderInfo)
    {
        // A null order maps to None, which is (0, 0).
        return orderInfo != null ? orderInfo.Identifier() : OrderIdentifier.None();
    }
}
