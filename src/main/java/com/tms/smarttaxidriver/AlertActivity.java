/*
 * Shows the driver's own alert screen. Pressing OK raises the alarm, hides the buttons and starts
 * a background thread that polls the server every 10 s; once the server reports no active alert,
 * it opens the map activity and finishes. A handler loop re-checks the GPS fix every second and
 * shows a red warning while no location is known. An internet listener toggles a red offline
 * notice, and onDestroy removes both the GPS loop and the listener.
 */
package com.tms.smarttaxidriver;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.tms.smarttaxidriver.controllers.TaxiController;
import com.tms.smarttaxidriver.network.ServerConnectionWrapper;
import com.tms.smarttaxidriver.providers.InetListener;
import com.tms.smarttaxidriver.providers.InetProvider;
import com.tms.smarttaxidriver.utils.Helper;
import com.tms.smarttaxidriver.utils.Logger;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;
import com.tms.smarttaxidriver.utils.ThreadHelper;

/**
 * Activity used when alert is active on server. 
 */
public class AlertActivity extends MenuActivityBase {

	private Button alertNextBut;
	private Button alertBackBut;
	/**
	 * Created in onCreate before updateGps first runs; the runnables reuse it to schedule their
	 * next run.
	 */
	private Handler handler;
	private TextView alertMessage;
	private TextView alertInfo;
	private TextView inetMessage;
	
	// Listener used to get notification when internet state changed.
	private InetListener inetListener = new InetListener() {
		
		@Override
		public void InetUnavalable() {
			// Views may only be changed on the UI thread, so the change is posted through
			// runOnUiThread.
			AlertActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					inetMessage.setVisibility(View.VISIBLE);
					inetMessage.setTextColor(getResources().getColor(com.tms.smarttaxidriver.R.color.red));
				}
			});
		}
		
		@Override
		public void InetAvailable() {
			AlertActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// INVISIBLE keeps the view's space in the layout, unlike GONE.
					inetMessage.setVisibility(View.INVISIBLE);
				}
			});
		}
	};
	
	// Every 10s we will check if there is still an active alert. If not
	// we will return to the map activity.
	private Runnable checkAlertStatus = new Runnable() {

		@Override
		public void run() {
			try {
				// Any failure of the server call is swallowed, and the check is still scheduled
				// again below.
				boolean alertActive = ServerConnectionWrapper.getInstance().hasActiveAlert();
				if (!alertActive) {
					Intent i = new Intent(AlertActivity.this, Helper.getMapActivity());
		    		startActivity(i);
					finish();
				}
			} catch (Exception e) {
			}
			handler.postDelayed(checkAlertStatus, 10000);
		}
		
	};
	
	private Runnable updateGps = new Runnable() {

		public void run() {

			try {
				// No last known location means no GPS fix yet, so the red warning stays visible.
				if (SmartTaxiContext.getTaxi().getLastKnowlocation() == null) {
					alertMessage.setVisibility(View.VISIBLE);
					alertMessage.setTextColor(getResources().getColor(R.color.red));
				} else {
					alertMessage.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				Logger.Write(e.toString());
			}

			// Reposts itself every 1000 ms until onDestroy removes it.
			handler.postDelayed(updateGps, 1000);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TaxiController.Instance.taxiStartedToMoveAgain();
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_alert);

		handler = new Handler();

        alertInfo = (TextView) findViewById(R.id.alert_tw_info);
        alertInfo.setTypeface(SmartTaxiContext.fontLight);
        
        alertMessage = (TextView) findViewById(R.id.alert_tw_msg);
        inetMessage = (TextView) findViewById(R.id.alert_tw_inetmsg);
        inetMessage.setVisibility(View.INVISIBLE);
        alertBackBut = (Button) findViewById(R.id.alert_but_cancel);
        alertBackBut.setTypeface(SmartTaxiContext.fontRegular);
        alertBackBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent(AlertActivity.this, Helper.getMapActivity());
	    		startActivity(i);
				finish();
			}
		});
        
        alertNextBut = (Button) findViewById(R.id.alert_but_ok);
        alertNextBut.setTypeface(SmartTaxiContext.fontRegular);
        alertNextBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Hiding the buttons keeps a second press from starting another polling thread.
				alertInfo.setVisibility(View.GONE);
				alertBackBut.setVisibility(View.GONE);
				alertNextBut.setVisibility(View.GONE);
				
				SmartTaxiContext.getTaxi().alarm();
				
				// Poll the server every 10s until the alert is no longer active
				ThreadHelper.runInNewThread(new Runnable() {
					
					@Override
					public void run() {
						
						// Starts true so the loop runs at least once, and it ends when
						// hasActiveAlert returns false or the taxi's alert flag is cleared.
						boolean alertActive = true;
						
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						while (alertActive && SmartTaxiContext.getTaxi().IsInAlertState) {
							if (SmartTaxiContext.getTaxi().IsInAlertState) {
								// If alert still exists, we will continue in here
								alertActive = ServerConnectionWrapper.getInstance().hasActiveAlert();
								if (!alertActive) {
									// Cleared before leaving so that a later AlertActivity does
									// not hide its buttons at the check in onCreate.
									SmartTaxiContext.getTaxi().IsInAlertState = false;
									
									Intent i = new Intent(AlertActivity.this, Helper.getMapActivity());
						    		startActivity(i);
									finish();
								}
							}
							try {
								Thread.sleep(10000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
					}
				});
				
			}
		});
       
       InetProvider.getInstance().addListener(inetListener);
       
       // If the taxi is already in alert state, the OK button is hidden from the start, so the
       // alarm cannot be raised again from this screen.
       if (SmartTaxiContext.getTaxi().IsInAlertState) {
    	   alertInfo.setVisibility(View.GONE);
			alertBackBut.setVisibility(View.GONE);
			alertNextBut.setVisibility(View.GONE);
       }
       
       try {
			// Runs the first GPS check right away, and it then repeats itself through the handler.
			this.runOnUiThread(updateGps);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		this.setBlockMainMenuButtons(false);
		this.setBlockAllHelperButtons(false);
		
	}
	
	@Override 
	protected void onDestroy() {
		try {
			if (handler != null) {
				// Stops the 1 s GPS loop, which would otherwise keep touching views of a destroyed
				// activity.
				handler.removeCallbacks(updateGps);
			}
			
	    	InetProvider.getInstance().removeListener(inetListener);
	    	super.onDestroy();
		} catch (Exception e) {
			
		}
	}
	
	// Back navigation is disabled while the alert is shown
	@Override
	public void onBackPressed() {
	}
}
