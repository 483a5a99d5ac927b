/*
 * Holds a single relative request path string for the proxy.
 */
package com.tms.smarttaxidriver.network;

public class PdaProxyCommands {

    public static final String Processrequest = "pdaproxy/processrequest";
}
