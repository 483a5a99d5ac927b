/*
 * Shows the order-cancel screen while a background thread polls the taxi controller every five
 * seconds. Once the taxi is in any state other than BadOrderWaitingConfirmation and the outgoing
 * message queue is empty, the thread opens the map activity and finishes this one. Back presses
 * are ignored, so the poll is the only way off this screen.
 */
package com.tms.smarttaxidriver;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Window;

import com.tms.smarttaxidriver.controllers.TaxiController;
import com.tms.smarttaxidriver.data.OrderState;
import com.tms.smarttaxidriver.utils.Helper;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

public class CancelOrderActivity extends MenuActivityBase {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_order_cancel);

        // The poll sleeps and calls the controller in a loop, so it runs on its own thread rather
        // than the UI thread.
        new Thread(GetStatusFromServer).start();
    }


    private Runnable GetStatusFromServer = new Runnable() {

        @Override
        public void run() {

            boolean polling = true;
            // The poll ends with the screen, so a destroyed one opens no map.
            while (polling && !isDestroyed()) {
                // Any exception is caught and dropped, so a failed status update only leads to
                // another pass of the loop after the same wait.
                try {
                    TaxiController taxi = SmartTaxiContext.getTaxi();
                    taxi.updateStatusAfterBadOrderRequest();

                    if (taxi.TaxiState == OrderState.Free || taxi.TaxiState != OrderState.BadOrderWaitingConfirmation) {

                        // While messages are still queued they are sent and the loop waits another
                        // five seconds, so navigation happens only after the queue has drained.
                        if (!taxi.lazyKicker.hasMessagesToSend()) {
                            polling = false;
                            Intent intent = new Intent(CancelOrderActivity.this, Helper.getMapActivity());
                            startActivity(intent);
                            CancelOrderActivity.this.finish();
                            return;
                        } else {
                            taxi.lazyKicker.SendAllMessages();
                        }
                    }

                    Thread.sleep(5 * 1000);
                } catch (Exception ex) {
                    SystemClock.sleep(5 * 1000);
                }
            }
        }
    };


    @Override
    protected void onStart() {
        super.onStart();
        setBlockThreeMainMenuButtons(false);
        setBlockChangeStatusHelpMenuButton(false);
    }

    /**
     * Left empty on purpose so the driver cannot leave before the poll decides.
     */
    @Override
    public void onBackPressed() {
    }


}
