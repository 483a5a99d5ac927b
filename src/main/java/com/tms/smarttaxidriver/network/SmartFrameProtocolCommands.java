/*
 * Names the URL path segment that SmartFrameConnectionWrapper uses for token sign-in.
 */
package com.tms.smarttaxidriver.network;

public class SmartFrameProtocolCommands {
    public static final String GetAuthInfoByToken = "token_auth";
}
