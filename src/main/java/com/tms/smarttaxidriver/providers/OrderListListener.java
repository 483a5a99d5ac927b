/*
 * Callbacks signalling that the order list gained new orders or lost some.
 */
package com.tms.smarttaxidriver.providers;

public interface OrderListListener {
    void NewOrdersAvailable();
    void SomeOrdersWereRemoved();
}
