/*
 * Callbacks for changes to the order list: orders added, orders removed, and orders set or
 * cancelled by the operator.
 */
package com.tms.smarttaxidriver.controllers;

public interface OrdersListener {
    void NewOrdersAvailable();

    void SomeOrdersWereRemoved();

    void OrderWasSetFromOperator();

    void OrderWasCancelledFromOperator();
}
