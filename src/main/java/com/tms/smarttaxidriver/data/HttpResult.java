/*
 * Three outcomes of an HTTP exchange: Success, Fail and InetError.
 */
package com.tms.smarttaxidriver.data;

public enum HttpResult
{
    Success,
    Fail,
    InetError
}
