/*
 * Maps short string keys to fixed ServerSettings entries, which are built into a static table on
 * first use; getSettings triggers that build and then answers every lookup from the table.
 */
package com.tms.smarttaxidriver.utils;

import com.tms.smarttaxidriver.data.ServerSettings;

import java.util.Hashtable;

public class ServerSettingsProvider {
    private static Hashtable<String, ServerSettings> _settings;

    /**
     * Returns specified ServerSettings by specified key
     *
     * @param key Key of the server settings
     * @return ServerSettings object or empty ServerSettings if key is unknown
     */
    public static ServerSettings getSettings(String key) {
        // The table is filled on the first lookup, not when the class loads.
        if (_settings == null) {
            initSettings();
        }

        // An unknown key gives a new ServerSettings each time instead of null.
        return _settings.containsKey(key) ? _settings.get(key) : new ServerSettings();
    }

    private static void initSettings() {
        // Entries are keyed "1" through "5"; adding a server means adding a put here under a new
        // key.
        _settings = new Hashtable<>();

        _settings.put("1", new ServerSettings("SF #1", "sf.fleet-host.example", 10273, "https://gateway.fleet-host.example:443"));
        _settings.put("2", new ServerSettings("DEV SF", "192.168.1.4", 10436, "http://192.168.1.4:8081"));
        _settings.put("3", new ServerSettings("SF #3", "sf.fleet-host.example", 10373, "https://gateway3.fleet-host.example:443"));
        _settings.put("4", new ServerSettings("jdoe SF", "192.168.1.162", 10273, "http://192.168.1.162:8081"));
        _settings.put("5", new ServerSettings("jsmith", "192.168.1.47", 10273, "http://192.168.1.47:8081"));
    }
}
