/*
 * Checks parsing of the token exchange reply. A quoted, ';'-separated success reply gives status,
 * login, password, host and port, and the second and third fields are not read by this test. A
 * reply starting with fail gives a null status.
 */
package com.tms.smarttaxidriver.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tms.smarttaxidriver.data.AuthResult;

import org.junit.Test;

public class SmartFrameResponseParserTest {

    @Test
    public void quotedReplyGivesCredentialsAndServer_failureGivesNoStatus() {
        AuthResult ok = new SmartFrameResponseParser().parseAuthInfo("\"ok;1;x;drv7;secret;127.0.0.1;5100\"");
        assertEquals("ok", ok.Status);
        assertEquals("drv7", ok.Login);
        assertEquals("secret", ok.Password);
        assertEquals("127.0.0.1", ok.ServerHost);
        assertEquals(5100, ok.ServerPort);

        assertNull(new SmartFrameResponseParser().parseAuthInfo("fail;unknown token").Status);
    }
}
