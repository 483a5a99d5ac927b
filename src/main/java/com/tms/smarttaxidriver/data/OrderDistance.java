/*
 * A nullable distance to an order, the order's identifier and a taxi location.
 */
package com.tms.smarttaxidriver.data;

import android.location.Location;

public class OrderDistance
{
    public OrderIdentifier Id;
    public Double Distance;

    public Location TaxiLocation;
}
