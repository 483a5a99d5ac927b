/*
 * Turns a quoted, semicolon-separated auth reply into an AuthResult that carries the login
 * credentials and a server host and port.
 */
package com.tms.smarttaxidriver.parsers;

import com.tms.smarttaxidriver.data.AuthResult;

public class SmartFrameResponseParser {

    public SmartFrameResponseParser() {
    }

    /**
     * Quotes are stripped before splitting, and columns 1 and 2 are not read. Any exception is
     * printed and an empty result, with no Status, is returned.
     */
    public AuthResult parseAuthInfo(String response) {
        AuthResult result = new AuthResult();
        try {
            String normalString = response.replace("\"", "");
            String[] resultArgs = normalString.split(";");
            String status = resultArgs[0];

            if (status.equals("ok")) {
                result.Status = status;
                result.Login = resultArgs[3];
                result.Password = resultArgs[4];
                result.ServerHost = resultArgs[5];
                result.ServerPort = Integer.parseInt(resultArgs[6]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new AuthResult();
        }

        return result;
    }

}
