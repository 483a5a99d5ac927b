/*
 * Fetches sign-in details for a licence token over HTTP and parses them into an AuthResult. The
 * server comes from settings keyed by the token's first character unless the "sfurl" preference
 * overrides it. Choosing it also replaces the shared server settings in SmartTaxiContext.
 */
package com.tms.smarttaxidriver.network;

import com.tms.smarttaxidriver.data.AuthResult;
import com.tms.smarttaxidriver.parsers.SmartFrameResponseParser;
import com.tms.smarttaxidriver.providers.InetProvider;
import com.tms.smarttaxidriver.utils.Logger;
import com.tms.smarttaxidriver.utils.ServerSettingsProvider;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SmartFrameConnectionWrapper {
    private static SmartFrameConnectionWrapper instance;

    /**
     * Created on first use and shared afterwards.
     */
    public static SmartFrameConnectionWrapper getInstance() {
        if (instance == null) {
            instance = new SmartFrameConnectionWrapper();
        }
        return instance;
    }

    private String getSfUrl(String licenseKey) {
        // Replaces SmartTaxiContext.serverSettings even when the preference override is used. An
        // empty key throws here, and getAuthInfoByToken catches it.
        SmartTaxiContext.serverSettings = ServerSettingsProvider.getSettings(licenseKey.substring(0, 1));
        // The "sfurl" preference (host:port) points the sign-in at another server, e.g. this machine
        String sfUrl = SmartTaxiContext.sharedPreferences.getString("sfurl", "");
        return sfUrl.isEmpty() ? SmartTaxiContext.serverSettings.getSfUrl() : sfUrl;

    }

    public AuthResult getAuthInfoByToken(String token) {
        AuthResult authResult = new AuthResult();
        try {
            OkHttpClient httpClient = new OkHttpClient();
            String getAuthInfoByTokenUrl = String.format("http://%s/%s/%s/%s",
                    getSfUrl(token),
                    SmartFrameProtocolCommands.GetAuthInfoByToken,
                    token, "Android");

            Request request = new Request.Builder().url(getAuthInfoByTokenUrl).build();

            Response response;
            try {
                response = httpClient.newCall(request).execute();
                String result = response.body().string();
                authResult = new SmartFrameResponseParser().parseAuthInfo(result);
                // Network state is reported as false after a parsed reply and true after an
                // IOException. Other exceptions leave it unreported and return an empty
                // AuthResult.
                InetProvider.getInstance().inetStateChanged(false);
            } catch (IOException e) {
                e.printStackTrace();
                InetProvider.getInstance().inetStateChanged(true);
            }
        } catch(Exception ex) {
            authResult = new AuthResult();
            Logger.Write("Error occurred while executing getAuthInfoByToken(). Ex: " + ex.toString());
        }

        return authResult;
    }
}
