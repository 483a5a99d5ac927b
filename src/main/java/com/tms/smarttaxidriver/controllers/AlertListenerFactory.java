/*
 * Builds an AlertListener tied to one activity. It reacts only to a newly received alert, by
 * switching to the alert screen; updates and alert ends are accepted and have no effect.
 */
package com.tms.smarttaxidriver.controllers;

import android.app.Activity;
import android.content.Intent;

import com.tms.smarttaxidriver.AlertParticipateActivity;
import com.tms.smarttaxidriver.utils.GlobalSettings;
import com.tms.smarttaxidriver.utils.NewOrderSoundHelper;

public class AlertListenerFactory {

    public static AlertListener create(final Activity activity) {
        return new AlertListener() {
            @Override
            public void AlertReceived(int alertId, String alertBoardNumber, double alertLat, double alertLng) {
                // Plays the new-order sound first. It then opens AlertParticipateActivity with the
                // alert id, board number and coordinates, and passes the caller's class name under
                // "activityname".
                NewOrderSoundHelper.playSound();
                activity.startActivity(new Intent(activity, AlertParticipateActivity.class)
                        .putExtra("alertId", alertId)
                        .putExtra("boardNumber", alertBoardNumber)
                        .putExtra("alertLat", alertLat)
                        .putExtra("alertLng", alertLng)
                        .putExtra(GlobalSettings.ActivityNameKey, activity.getClass().getName()));
                // Finishing after startActivity removes the calling screen from the back stack, so
                // pressing back on the alert screen does not return to it.
                activity.finish();
            }

            // Empty: updates to the alert and the end of the alert change nothing through this
            // listener.
            @Override
            public void UpdateAlertInfo(int alertId, String alertBoardNumber, double alertLat, double alertLng) {

            }

            @Override
            public void AlertFinish(int alertId, String alertBoardNumber, double alertLat, double alertLng) {

            }
        };
    }

}
