/*
 * Holds the shared internet-availability state and its listeners. Connection changes reported to
 * inetStateChanged update the flag and are passed to every registered InetListener in the order
 * they registered. The single instance is created on the first getInstance call. The flag starts
 * as true until the first notification changes it.
 */
package com.tms.smarttaxidriver.providers;

import android.util.Log;

import com.tms.smarttaxidriver.utils.Helper;

import java.util.ArrayList;
import java.util.List;

public class InetProvider {

    private List<InetListener> inetListeners = new ArrayList<>();
    private static InetProvider instance;
    private boolean isInetAvailable = true;

    public static InetProvider getInstance() {
        if(instance==null)
        {
            instance = new InetProvider();
        }
        return instance;
    }

    private InetProvider(){

    }

    public boolean IsInetAvailable(){
        return this.isInetAvailable;
    }

    public void addListener(InetListener listener){
        inetListeners.add(listener);
    }

    public void removeListener(InetListener listener){
        inetListeners.remove(listener);
    }

    /**
     * The flag is set before any listener is called, so a listener that queries IsInetAvailable
     * already sees the new state.
     */
    private void notifyListenersInetAvailable(){
        isInetAvailable = true;
        for (InetListener inetListener : inetListeners){
            inetListener.InetAvailable();
        }
    }

    private void notifyListenersInetUnavailable(){
        int i =0;
        isInetAvailable =false;
        Log.v("Notifier","Size - " + Integer.toString(inetListeners.size()));
        for (InetListener inetListener : inetListeners){
            Log.d("Notifier","Notify - " + i++);
            inetListener.InetUnavalable();
        }
    }

    public void inetStateChanged(boolean connectionState){
        if(connectionState)
        {
            // A reported connection is first confirmed through Helper before listeners hear it is
            // available. If that check fails, they are told it is unavailable instead.
            if(Helper.getInstance().isInetAvailable())
                notifyListenersInetAvailable();
            else {
                Log.d("Notifier","Notify than inet is UNAVAILABLE");
                notifyListenersInetUnavailable();
            }
        }
        else
        {
            notifyListenersInetAvailable();
        }
    }



}
