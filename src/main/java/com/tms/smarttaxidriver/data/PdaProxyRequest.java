/*
 * A request string paired with a port number.
 */
package com.tms.smarttaxidriver.data;

public class PdaProxyRequest
{
    public int Port;
    public String Request;
}
