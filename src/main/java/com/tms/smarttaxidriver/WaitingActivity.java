/*
 * Shows a trip paused at a stop, refreshing the fare, time, distance and waiting charge once a
 * second from the shared taxi controller. A self-reposting Runnable on a Handler does each
 * refresh. It also shows warnings for missing location or internet, and switches to MeterActivity
 * as soon as the trip distance grows again. The finish button asks for confirmation, then stops
 * the loop, finishes the order and opens OrderFinishActivity. Listeners for alerts and internet
 * state are registered in onCreate and removed in onDestroy, together with any pending refresh.
 */
package com.tms.smarttaxidriver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.tms.smarttaxidriver.controllers.AlertListener;
import com.tms.smarttaxidriver.controllers.AlertListenerFactory;
import com.tms.smarttaxidriver.controllers.TaxiController;
import com.tms.smarttaxidriver.data.TripInfo;
import com.tms.smarttaxidriver.data.WaitingInfo;
import com.tms.smarttaxidriver.providers.InetListener;
import com.tms.smarttaxidriver.providers.InetProvider;
import com.tms.smarttaxidriver.utils.GlobalSettings;
import com.tms.smarttaxidriver.utils.Helper;
import com.tms.smarttaxidriver.utils.Logger;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

import java.text.DecimalFormat;
import java.util.Locale;

public class WaitingActivity extends MenuActivityBase
{
	private AlertListener alertListener;

	private Handler handler;
	
	/**
	 * Refresh interval in milliseconds, used both for the self-repost in updateInfo and for the
	 * post in onResume.
	 */
	private final int UpdatePeriod=1000;
	
	//#region Fields
	private TextView twMessage;
	private TextView twInetMessage;
	private TextView twCost;
	private TextView twTime;
	private TextView twMileage;
	private TextView timeInfo;
	private TextView amountInfo;
	private TextView fareInfo;
	
	private Button finishOrderBut;
	
	/**
	 * Distance from the previous tick. A larger value on a later tick means the taxi is moving
	 * again.
	 */
	private double prevDistance=0;
	/**
	 * True until the first tick has stored a baseline distance. Without it, any distance already
	 * covered before the stop would count as movement on the first tick.
	 */
	private boolean first=true;
	
	private Runnable updateInfo;
	
	/**
	 * Pushes internet-state changes between the one-second polls. Each change is wrapped in
	 * runOnUiThread, so the view is updated on the UI thread whatever thread calls the listener.
	 */
	private InetListener inetListener=new InetListener() {
		@Override
		public void InetUnavalable() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() { 
					twInetMessage.setVisibility(View.VISIBLE);
					twInetMessage.setTextColor(getResources().getColor(R.color.red));
				}
			});
		}
		
		@Override
		public void InetAvailable() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() { 
					twInetMessage.setVisibility(View.INVISIBLE);
				}
			});
		}
	};
	
	//#endregion
	
	//#region Activity life cycle	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_wait);
		
		//register informers
		twMessage=((TextView)findViewById(R.id.waiting_tw_message));
		twMessage.setVisibility(View.INVISIBLE);		
		
		twInetMessage=((TextView)findViewById(R.id.waiting_tw_inetmessage));
		twInetMessage.setVisibility(View.INVISIBLE);	
		
		fareInfo=((TextView)findViewById(R.id.waiting_tw_fair)); 
		fareInfo.setTypeface(SmartTaxiContext.fontLight);
		
		twCost=((TextView)findViewById(R.id.waiting_tw_cost));
		twCost.setTypeface(SmartTaxiContext.fontRegular);
		
		twTime=((TextView)findViewById(R.id.waiting_tw_time));
		twTime.setTypeface(SmartTaxiContext.fontRegular);
				
		twMileage=((TextView)findViewById(R.id.waiting_tw_mileage));
		twMileage.setTypeface(SmartTaxiContext.fontRegular);
		
		timeInfo=((TextView)findViewById(R.id.waiting_tw_wait));
		timeInfo.setTypeface(SmartTaxiContext.fontRegular);
		
		amountInfo=((TextView)findViewById(R.id.waiting_tw_waiting_cost));
		amountInfo.setTypeface(SmartTaxiContext.fontLight);
		
		((TextView)findViewById(R.id.waiting_tw_cost_txt)).setTypeface(SmartTaxiContext.fontLight);
		((TextView)findViewById(R.id.waiting_tw_mileage_txt)).setTypeface(SmartTaxiContext.fontLight);
		((TextView)findViewById(R.id.waiting_tw_wait_txt)).setTypeface(SmartTaxiContext.fontLight);
		((TextView)findViewById(R.id.waiting_tw_waiting_cost_txt)).setTypeface(SmartTaxiContext.fontLight);
		((TextView)findViewById(R.id.waiting_tw_fair)).setTypeface(SmartTaxiContext.fontLight);
			
		alertListener=AlertListenerFactory.create(this);
		SmartTaxiContext.getTaxi().addAlertListener(alertListener);
		
		// One refresh tick. It reposts itself at the end of the outer try block. An exception
		// thrown outside the inner try skips that repost, so refreshing stops. Failures inside the
		// inner block are only logged, and the loop goes on.
		updateInfo=new Runnable() {
			@Override
			public void run() {
				try
				{
					TaxiController taxi=SmartTaxiContext.getTaxi();

					// A null last known location is treated as no GPS fix and shows the red
					// twMessage warning.
					if(taxi.getLastKnowlocation()==null) {
						twMessage.setVisibility(View.VISIBLE);
						twMessage.setTextColor(getResources().getColor(R.color.red));
					}
					else
						twMessage.setVisibility(View.INVISIBLE);
					
					if(InetProvider.getInstance().IsInetAvailable()==false) {
						twInetMessage.setVisibility(View.VISIBLE);
						twInetMessage.setTextColor(getResources().getColor(R.color.red));
					}
					else
						twInetMessage.setVisibility(View.INVISIBLE);
					
					// The trip totals exclude waiting. The current stop's waiting cost is added
					// separately below.
					TripInfo tripInfo = taxi.getTripDetailsWithoutWaiting();
					
					DecimalFormat costFormat=new DecimalFormat(GlobalSettings.DecimalMask);
					DecimalFormat distanceFormat=new DecimalFormat("#.##");					
					
					// Movement check. With prevDistance 2.40 and a new Distance of 2.45, the
					// callbacks are removed, the controller is told the taxi moved, and
					// MeterActivity replaces this screen. The return skips the repost.
					if(tripInfo.Distance>prevDistance && first==false){
						// user started to move again
						handler.removeCallbacks(updateInfo);
						taxi.taxiStartedToMoveAgain();						
						Intent i= new Intent(WaitingActivity.this,MeterActivity.class);
						startActivity(i);
						finish();			
						return;
					}
					prevDistance=tripInfo.Distance;
					first=false;
					
					
					try
					{
						WaitingInfo waitingInfo=taxi.getCurrentStopInformation();
						
						timeInfo.setText(Helper.getInstance().TimeToString(waitingInfo.WaitingSeconds));
						amountInfo.setText(costFormat.format(waitingInfo.WaitingCost)+" "+taxi.NationalCurrency.toUpperCase());
						
						// The total shown is the trip amount plus the waiting cost, formatted with
						// "#", so it has no decimals. For example, 120.4 + 15.3 gives "136".
						// Distance uses "#.##", so 3.456 km shows as "3.46".
						twCost.setText(costFormat.format(tripInfo.Amount+waitingInfo.WaitingCost)+" "+taxi.NationalCurrency.toUpperCase());
						twTime.setText(Helper.getInstance().TimeToString(tripInfo.Seconds));
						twMileage.setText(distanceFormat.format(tripInfo.Distance)+" "+getString(R.string.distanse_km).toUpperCase());
						
						// updateCurrentFare is always called first because of short-circuit
						// evaluation. The surcharge line appears if the fare just updated or is
						// already positive. Nothing here hides it again.
						if(taxi.updateCurrentFare() || taxi.CurrentFare>0)
						{
							fareInfo.setVisibility(View.VISIBLE);
							fareInfo.setText(String.format(getString(R.string.surcharge_for_area_format),costFormat.format(taxi.CurrentFare),taxi.NationalCurrency.toUpperCase(Locale.US)));
						}
					}
					catch (Exception e)
					{
						Logger.Write(e.getMessage());
					}					
					
					handler.postDelayed(updateInfo, UpdatePeriod);
				}
				catch (Exception e){
					Logger.Write(e.getMessage());
				}
			}
		};
		
		initButtons();
		// The Handler is created before the first post. updateInfo only reads the handler field
		// when it runs, so defining the Runnable earlier is harmless.
		handler=new Handler();
		// The first tick runs as soon as the message queue is processed, and later ticks follow
		// every UpdatePeriod.
		handler.postDelayed(updateInfo, 0);
		
		InetProvider.getInstance().addListener(inetListener);
	}
	
	private void initButtons() {
		try {
			
			finishOrderBut=(Button)findViewById(R.id.waiting_but_finish);
			finishOrderBut.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Finishing the order from a stop needs confirmation. Cancel only closes the
					// dialog.
					new AlertDialog.Builder(WaitingActivity.this).setTitle(getString(R.string.meter_finishOrder_title)).setMessage(getString(R.string.meter_finishOrder_message))
					.setPositiveButton(getString(R.string.txt_but_yes), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int which) {
				        	   	// Pending refreshes are removed before the order is finished, so
				        	   	// no tick runs against the finished order or reopens
				        	   	// MeterActivity.
				        	   	handler.removeCallbacks(updateInfo);										
								SmartTaxiContext.getTaxi().finishOrder();
								Intent i= new Intent(WaitingActivity.this,OrderFinishActivity.class);
								startActivity(i);
								finish();				
				            }
				    }) 
					.setNegativeButton(getString(R.string.txt_but_cancel), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int which) {
				        	   //do nothing
				            }
				    }).show();
				    return;
				}				
			});
								
		} catch (Exception e) {
			Logger.Write(e.getMessage());
		}
	}

	/**
	 * Back does nothing, so the driver can leave a stop only by moving on or finishing the order.
	 */
	@Override
	public void onBackPressed() {
		//its prohibited 
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The base class's setters disable the main menu buttons and the
		// change-status/help buttons while this screen is visible.
		setBlockThreeMainMenuButtons(false);
		setBlockChangeStatusHelpMenuButton(false);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		// Each resume, the first one after onCreate too, replaces the pending refresh with one a
		// period later, so a single refresh loop runs.
		handler.removeCallbacks(updateInfo);
		handler.postDelayed(updateInfo, UpdatePeriod);
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		SmartTaxiContext.getTaxi().removeListener(alertListener);
		InetProvider.getInstance().removeListener(inetListener);

		// Removes queued refreshes so the Runnable never touches the views of a destroyed
		// activity.
		if (handler != null)
			handler.removeCallbacks(updateInfo);

		super.onDestroy();
	}
}
