/*
 * A named server entry with a host, a port and a gateway URL; getSfUrl joins the host and port.
 */
package com.tms.smarttaxidriver.data;

public class ServerSettings {
    private String sfHost;
    private int sfPort;

    private String gatewayUrl;

    private String name;

    public ServerSettings() {

    }

    public ServerSettings(String name, String sfHost, int sfPort, String gatewayUrl) {
        this.name = name;
        this.sfHost = sfHost;
        this.sfPort = sfPort;
        this.gatewayUrl = gatewayUrl;
    }

    public String getSfHost() {
        return sfHost;
    }

    public int getSfPort() {
        return sfPort;
    }

    public String getName() {
        return name;
    }

    public String getGatewayUrl() {
        return gatewayUrl;
    }

    public String getSfUrl() {
        // Host "h" and port 9000 give "h:9000". An entry made with the empty constructor gives
        // "null:0".
        return getSfHost() + ":" + getSfPort();
    }
}
