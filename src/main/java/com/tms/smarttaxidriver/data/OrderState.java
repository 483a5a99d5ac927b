/*
 * Stages of the driver's work on an order, from disconnected and free through driving the client.
 */
package com.tms.smarttaxidriver.data;

public enum OrderState {
    Disconnected,
    Free,
    GoingToClient,
    OnPlaceWaitingForClient,
    BadOrderWaitingConfirmation,
    DrivingClientOnBoard
}
