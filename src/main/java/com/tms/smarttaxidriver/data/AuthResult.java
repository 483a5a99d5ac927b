/*
 * Authorisation result: a status string, the server host and port to use, and login credentials.
 */
package com.tms.smarttaxidriver.data;

public class AuthResult
{
    public String Status;

    public String ServerHost;
    public int ServerPort;

    public String Login;
    public String Password;
}
