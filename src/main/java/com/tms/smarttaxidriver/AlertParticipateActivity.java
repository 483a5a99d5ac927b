/*
 * Shows another taxi's request for help, with its board number and the distance from this taxi's
 * last known location. Starting values come from the intent extras; later updates arrive through
 * the registered AlertListener, which recomputes the distance and posts updateInfo to the UI
 * thread. Accepting records the board number and the wish to take part. It then either finishes
 * the current order and opens OrderFinishActivity, or opens MapResqueActivity. Refusing returns to
 * the activity named in the activityname extra, and a sound repeats every 3 minutes until
 * onDestroy removes it and the listener.
 */
package com.tms.smarttaxidriver;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.tms.smarttaxidriver.controllers.AlertListener;
import com.tms.smarttaxidriver.utils.GlobalSettings;
import com.tms.smarttaxidriver.utils.Helper;
import com.tms.smarttaxidriver.utils.Logger;
import com.tms.smarttaxidriver.utils.NewOrderSoundHelper;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

/**
 * This acitivity is shown when another taxi's alert asks for assistence.
 * In this activity driver can respond and say if he want to participate in aleart
 * or not.
 *
 */
public class AlertParticipateActivity extends MenuActivityBase {

	private Button alertHelpBut;
	private Button alertNoBut;
	
	private TextView alertInfo;
	
	private TextView alertMsg;
	private String boardNum;

	private int alertIden;
	/**
	 * Keeps its last value (0 at first) when no location is known, so the text then shows the
	 * older distance.
	 */
	private double distanceToAlert;

	private Handler soundHandler;
	
	// Updates alert id, board number and distance to the alert
	// when new alert info is received, and refreshes the text shown to the driver
	private AlertListener alertListener=new AlertListener() {
		
		@Override
		public void UpdateAlertInfo(int alertId,String boardNumber,double latitude,double longitude) {
			
			alertIden = alertId;
			AlertParticipateActivity.this.boardNum = boardNumber;
			
			Location location = SmartTaxiContext.getTaxi().getLastKnowlocation();
			
			if (location != null) {
				// With a location the warning is hidden; without one it turns red and visible and
				// the distance is not changed.
				distanceToAlert = Helper.getInstance().GetDistanceBKmGradus(location.getLatitude(), location.getLongitude(), latitude, longitude);
				alertMsg.setVisibility(View.INVISIBLE);
			} else {
				alertMsg.setVisibility(View.VISIBLE);
				alertMsg.setTextColor(getResources().getColor(R.color.red));
			}
			
			// setText must run on the UI thread, so the text refresh is posted there.
			AlertParticipateActivity.this.runOnUiThread(updateInfo);
		}
		
		@Override
		public void AlertReceived(int alertId,String boardNumber,double latitude, double longitude) {
			
		}
		
		@Override
		public void AlertFinish(int alertId,String boardNumber, double latitude,double longitude) {
			
		}
	};
	
	String activityName;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_alert);
		Helper.getInstance().setButtonPanelWidth(this, GlobalSettings.RightMenuWindthInPersents);
		
		alertInfo = (TextView) findViewById(R.id.alert_tw_info); 
		alertInfo.setTypeface(SmartTaxiContext.fontLight);
		
		alertMsg=(TextView) findViewById(R.id.alert_tw_msg);
		alertMsg.setVisibility(View.INVISIBLE);
		alertMsg.setTextColor(getResources().getColor(R.color.red));
		
		// getExtras returns null when the intent carries no extras, so this activity needs them
		// set; missing keys read as 0 or null.
		Bundle params = getIntent().getExtras();
		
		alertIden = params.getInt("alertId");
		boardNum = params.getString("boardNumber");
		
		double lat = params.getDouble("alertLat");
		double lng = params.getDouble("alertLng");
		// Holds the class name that the refuse button goes back to.
		activityName = params.getString(GlobalSettings.ActivityNameKey);
		
		Location location = SmartTaxiContext.getTaxi().getLastKnowlocation();
		
		if (location != null) {
			distanceToAlert = Helper.getInstance().GetDistanceBKmGradus(location.getLatitude(), location.getLongitude(), lat, lng);
			alertMsg.setVisibility(View.INVISIBLE);
		} else {
			alertMsg.setVisibility(View.VISIBLE);
			alertMsg.setTextColor(getResources().getColor(R.color.red));
		}
		
		// Fills the alert_help_request format with the board number first and the distance second.
		alertInfo.setText(String.format(getString(R.string.alert_help_request), boardNum, distanceToAlert));

		alertHelpBut = (Button) findViewById(R.id.alert_but_ok);
		alertHelpBut.setTypeface(SmartTaxiContext.fontRegular);
		alertHelpBut.setText(getString(R.string.alert_help_request_help));

		alertNoBut = (Button) findViewById(R.id.alert_but_cancel);
		alertNoBut.setTypeface(SmartTaxiContext.fontRegular);
		alertNoBut.setText(getString(R.string.alert_help_request_refuse));
		
		alertHelpBut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SmartTaxiContext.getTaxi().ParticipateInResqueAlertBoardNumber = boardNum;
				SmartTaxiContext.getTaxi().willingToParticipateInResque(alertIden);
				
				// The current order is finished before joining the resque
				if (SmartTaxiContext.getTaxi().CurrentOrder != null) {
					Logger.Write("We will participate in resque after order is finished. Alert id %d", alertIden);
					
					// The order is finished before the screen switches to OrderFinishActivity.
					SmartTaxiContext.getTaxi().finishOrder();
					
					Intent i = new Intent(AlertParticipateActivity.this, OrderFinishActivity.class);
					startActivity(i);
					finish();
					
				}else {
					Intent i = new Intent(AlertParticipateActivity.this, MapResqueActivity.class);
					startActivity(i);
					finish();
				}
			}
		});

		alertNoBut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PackageManager packageManager = getPackageManager();
				try {
					// Return to the activity named in the "activityname" extra
					for(ActivityInfo ai : packageManager.getPackageInfo("com.tms.smarttaxidriver", PackageManager.GET_ACTIVITIES).activities) {
						if(ai.name.equals(activityName)) {
							Intent intentAI = new Intent();
							intentAI.setClassName(ai.packageName, ai.name);
							startActivity(intentAI);
				            finish();
							break;
						}
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		
		SmartTaxiContext.getTaxi().addAlertListener(alertListener);

		soundHandler = new Handler();
		// 180 * 1000 = 180000 ms, so the first sound plays after 3 minutes.
		soundHandler.postDelayed(soundRunnable, 180 * 1000);
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		this.setBlockThreeMainMenuButtons(false);
		this.setBlockAllHelperButtons(false);
	}
	
	private Runnable updateInfo = new Runnable() {
		
		@Override
		public void run() {
			alertInfo.setText(String.format(getString(R.string.alert_help_request), boardNum, distanceToAlert));
		}
	};
	
	private Runnable soundRunnable = new Runnable() {

		@Override
		public void run() {
			NewOrderSoundHelper.playSound();
			// Reposts itself so the sound keeps repeating every 3 minutes.
			soundHandler.postDelayed(soundRunnable, 180 * 1000);
		}
	};
	
	@Override
	protected void onDestroy() {
		if (soundHandler != null) {
			// Drops the pending sound so it does not play after the screen closes.
			soundHandler.removeCallbacks(soundRunnable);
		}
		
		// Unregisters the listener so alert updates stop reaching this activity.
		SmartTaxiContext.getTaxi().removeListener(alertListener);
		super.onDestroy();
	}
	
	// Back navigation is disabled while the request is shown
	@Override
	public void onBackPressed() {
	}
}
