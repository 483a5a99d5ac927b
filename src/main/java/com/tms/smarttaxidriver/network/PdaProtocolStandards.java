/*
 * Delimiter constants; the second is an escaped regex that matches a literal dollar sign.
 */
package com.tms.smarttaxidriver.network;

public class PdaProtocolStandards {
    public static final String PrimaryDelimeter = ";";
    public static final String SecondaryDelimeter = "\\$";
}
