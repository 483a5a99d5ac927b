/*
 * Shows the fare breakdown of the order the driver has just finished. The data is read once, when
 * the screen is created, from the shared taxi controller's JustNowFinishedOrderInfo. Amounts
 * appear as whole numbers followed by the upper-cased national currency. While the screen is open
 * it listens for alerts and order events on the same controller, and only an operator-assigned
 * order leads away: it opens the map activity and closes this screen. Both listeners are removed
 * in onDestroy, and the back button does nothing.
 */
package com.tms.smarttaxidriver;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.tms.smarttaxidriver.controllers.AlertListener;
import com.tms.smarttaxidriver.controllers.AlertListenerFactory;
import com.tms.smarttaxidriver.controllers.OrdersListener;
import com.tms.smarttaxidriver.controllers.TaxiController;
import com.tms.smarttaxidriver.data.FinishedOrderInfo;
import com.tms.smarttaxidriver.utils.GlobalSettings;
import com.tms.smarttaxidriver.utils.Helper;
import com.tms.smarttaxidriver.utils.Logger;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

import java.text.DecimalFormat;
import java.util.Locale;

public class OrderFinishActivity extends MenuActivityBase
{
	/**
	 * Compared against the "activityname" extra in PrivateMessagesActivity, so that back
	 * navigation there can return to this screen.
	 */
	public static String CLASS_NAME = "OrderFinishActivity";
	private TextView totalSum;
	private TextView totalTime;
	private TextView waiting;
	private TextView mileageSum;
	private TextView fare;
	private TextView mileage;
	
	private AlertListener alertListener;

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_finish);
				        
        totalSum=(TextView)findViewById(R.id.finish_total_sum);
        totalTime=(TextView)findViewById(R.id.finish_tw_total_time);
        waiting=(TextView)findViewById(R.id.finish_tw_waiting_time);
        mileageSum=(TextView)findViewById(R.id.finish_tw_mileage_cost);
        mileage=(TextView)findViewById(R.id.finish_tw_miliage);
        mileage.setTypeface(SmartTaxiContext.fontRegular);        
        fare=(TextView)findViewById(R.id.finish_tw_fair_sum);
     
        // fillData runs before the listeners are registered, so the figures reflect the
        // controller's state at creation and are not refreshed later.
        fillData();   
        
        alertListener=AlertListenerFactory.create(this);
		SmartTaxiContext.getTaxi().addAlertListener(alertListener);
		// ordersListener is a field initialised when the activity is constructed, so it is already
		// non-null when registered here.
		SmartTaxiContext.getTaxi().addOrdersListener(ordersListener);		
	}

	@Override
	protected void onStart()
	{		
		super.onStart();
		setBlockTwoMainMenuButtons(false);		
	}

	private void fillData()
	{
	    try
    	{
			TaxiController taxi = SmartTaxiContext.getTaxi();
					
			FinishedOrderInfo order = taxi.JustNowFinishedOrderInfo;
			if (order != null)
			{
				// The "#" pattern prints no decimals and rounds with DecimalFormat's default
				// half-even mode, so 12.6 shows as 13 and 12.5 as 12.
				DecimalFormat df = new DecimalFormat(GlobalSettings.DecimalMask);
				
				totalTime.setText(Helper.getInstance().TimeToString(order.TripSeconds));
				
				// Total sum
				if (order.Bonus > 0)
				{
					String msg=getString(R.string.finish_order_bonus_format);
					double paidByBonus;
					double toPay;
					// The two values passed to the bonus format always add up to TripCost. With
					// TripCost 300 and Bonus 500 they are 300 and 0; with TripCost 300 and Bonus
					// 100 they are 100 and 200.
					if (order.TripCost-order.Bonus<0)
					{
						paidByBonus= order.TripCost;
						toPay=0;
					}
					else
					{
						paidByBonus= order.Bonus;
						toPay=order.TripCost-order.Bonus;
					}
					
			        String totals=String.format(msg,order.TripCost,
							taxi.NationalCurrency.toUpperCase(Locale.US),
							paidByBonus,						
							toPay,
							taxi.NationalCurrency.toUpperCase(Locale.US));							
					totalSum.setText(totals);
				}
				else
				{
					totalSum.setText(String.format("%s %s",df.format(order.TripCost), taxi.NationalCurrency.toUpperCase(Locale.US)));
				}
				
				// Distance
				double kmHundredths=Math.floor(order.KmDistance*100);
				// Truncates to two decimals rather than rounding: 12.347 km becomes 1234.7, is
				// floored to 1234, then becomes 12.34. String.valueOf prints whole values as 5.0.
				double kmTruncated=kmHundredths/100;
				mileage.setText(String.valueOf(kmTruncated)+" "+getString(R.string.distanse_km).toUpperCase(Locale.US));
				
				// Mileage
				mileageSum.setText(String.format("%s %s",df.format(order.KmCost),taxi.NationalCurrency.toUpperCase()));
				
				// Waiting
				waiting.setText(String.format("%s / %s %s", Helper.getInstance().TimeToString(order.WaitingSeconds), df.format(order.WaitingCost),taxi.NationalCurrency.toUpperCase()));
							
				// Fare
				fare.setText(String.format("%s %s",df.format(order.Fare),taxi.NationalCurrency.toUpperCase(Locale.US)));
			}
			else
				Logger.Write("Just now finished order is null");
		}
		catch (Exception e)
		{
			// A failure part-way leaves the fields not yet filled at their layout defaults; it is
			// only logged.
			Logger.Write(e.toString());
		}
	}

	@Override
	protected void onDestroy()
	{
		SmartTaxiContext.getTaxi().removeListener(alertListener);
		SmartTaxiContext.getTaxi().removeListener(ordersListener);
		super.onDestroy();		
	}
	
	@Override
	public void onBackPressed()
	{
		// Back is ignored, so this screen is left only through navigation started elsewhere, such
		// as an operator-assigned order.
		return;
	}
	
	private OrdersListener ordersListener = new OrdersListener()
	{
		@Override
		public void NewOrdersAvailable() {}

		@Override
		public void SomeOrdersWereRemoved() {}

		@Override
		public void OrderWasSetFromOperator()
		{	
			Helper.getInstance().createOrderNotification(OrderFinishActivity.this);
			Intent intent = new Intent(OrderFinishActivity.this, Helper.getMapActivity());
			startActivity(intent);        	
			OrderFinishActivity.this.finish();	
		}
		
		
		@Override	
		public void OrderWasCancelledFromOperator() {}
	};
	
}
