/*
 * Callback contract for alert events; each call carries the alert id, board number and alert
 * position as latitude and longitude.
 */
package com.tms.smarttaxidriver.controllers;

public interface AlertListener {
    void AlertReceived(int alertId, String alertBoardNumber, double lat, double lng);
    void UpdateAlertInfo(int alertId, String alertBoardNumber, double lat, double lng);
    void AlertFinish(int alertId, String alertBoardNumber, double lat, double lng);
}
