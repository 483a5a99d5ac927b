/*
 * Receives the outcome of the on-place command: success, failure with a message, or a network
 * error.
 */
package com.tms.smarttaxidriver.tasks;

public interface IOnPlaceCommandResultListener {

    void Success();

    void Fail(String message);

    void InetError();
}
