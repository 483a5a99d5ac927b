/*
 * Callback fired after the order display distance filter changes.
 */
package com.tms.smarttaxidriver.providers;

public interface OrderListFilterListener {
    void FilterApplied();
}
