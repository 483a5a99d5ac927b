/*
 * Order id, origin company id and category id, each of which can be null.
 */
package com.tms.smarttaxidriver.data;

public class OrderAndCategory
{
    public Integer OrderId;
    public Integer OriginCompanyId;
    public Integer CategoryId;
}
