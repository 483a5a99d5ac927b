/*
 * Plain pairing of a status id with its display name.
 */
package com.tms.smarttaxidriver.data;

public class TaxiStatus {
    public int Id;
    public String Name;
}
