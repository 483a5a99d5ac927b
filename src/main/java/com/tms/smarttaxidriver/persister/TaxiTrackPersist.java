/*
 * Saves a snapshot of the running trip into the shared preferences: metered distance, stop count
 * and duration, boarding, order-taking, on-place and car-delivery times, and the current order's
 * company and order ids. Start launches a background thread that takes a snapshot and then sleeps
 * for the 10000 ms interval, over and over. Save writes one snapshot at once on the caller's
 * thread. Stop only clears the running flag, so the loop ends when its current sleep finishes,
 * without taking another snapshot; a loop whose thread a later Start has replaced ends then too.
 */
package com.tms.smarttaxidriver.persister;

import android.content.SharedPreferences;

import com.tms.smarttaxidriver.controllers.TaxiController;
import com.tms.smarttaxidriver.data.IDistanceMeter;
import com.tms.smarttaxidriver.data.StopInfo;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

public class TaxiTrackPersist {

    private int interval = 10000;
    private IDistanceMeter distanceMeter;
    private TaxiController taxi;
    private volatile boolean running;
    private volatile Thread thread;
    private  Runnable saver;


    public TaxiTrackPersist(IDistanceMeter distanceMeter,TaxiController taxi) {
        this.distanceMeter = distanceMeter;
        this.taxi = taxi;
        saver = new Runnable() {
            @Override
            public void run() {
                while (running && thread == Thread.currentThread()) {
                    PersistTimerCallback();
                    try {
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    public void Start()
    {
        if(!running)
        {
            running = true;
            // A new Thread is built on every start, since a Thread that has finished cannot be
            // started again.
            thread = new Thread(saver);
            thread.start();
        }
    }

    public void Stop()
    {
        running = false;
    }

    public void Save()
    {
        PersistTimerCallback();
    }

    private void PersistTimerCallback()
    {
        StopInfo stopInfo =  taxi.getStopsInformationForSaving();

        SharedPreferences.Editor editor = SmartTaxiContext.sharedPreferences.edit();

        // Distance is narrowed to float for storage.
        editor.putFloat("lastdistance",(float)distanceMeter.getDistance());
        editor.putLong("laststopscount",stopInfo.StopsCount);
        editor.putLong("laststopsdurationseconds",stopInfo.StopsDuration);
        editor.putLong("lastboardingseconds", taxi.getBoardingTime());
        editor.putLong("lasttakeorderseconds", taxi.getTakeOrderTime());
        editor.putLong("lastonplaceexec",taxi.onPlaceTimeExec);
        editor.putLong("lasttimedeliveryofcarselectedseconds", taxi.getTimeDeliveryOfCarSelected());

        // Both ids stay 0 when there is no current order. The try block below lets the editor
        // still be applied if reading the order throws.
        int compId = 0;
        int orderId = 0;

        try {
            if(taxi.CurrentOrder!=null) {
                compId = taxi.CurrentOrder.OriginCompanyId;
                orderId = taxi.CurrentOrder.OrderId;
            }
            editor.putInt("lastordercompanyid",compId);
            editor.putInt("lastorderid",orderId);
        } catch (Exception e) {
            // ignore
        }



        // apply writes asynchronously, so the snapshot may not be on disk yet when this returns.
        editor.apply();
    }

}
