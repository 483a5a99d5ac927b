/*
 * Callbacks telling observers that internet access became available or unavailable.
 */
package com.tms.smarttaxidriver.providers;

public interface InetListener {
    void InetAvailable();
    void InetUnavalable();
}
