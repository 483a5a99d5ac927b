/*
 * Callbacks for alive-poll results: each server response, repeated network failure, and recovery.
 */
package com.tms.smarttaxidriver.providers;

import com.tms.smarttaxidriver.data.AliveResponse;

public interface AliveProviderListener {
    void SystemMessageArrived(AliveResponse aliveResponse);
    void NetworkError();
    void NetworkErrorResolved();
}
