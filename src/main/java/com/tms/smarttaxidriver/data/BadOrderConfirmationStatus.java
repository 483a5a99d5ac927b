/*
 * Outcomes of confirming a bad order: confirmed, keep working on it, or still waiting for a
 * decision.
 */
package com.tms.smarttaxidriver.data;

public enum BadOrderConfirmationStatus {
    BadOrderConfirmed,
    ContinueWorkingOnOrder,
    WaitingConsidering
}
