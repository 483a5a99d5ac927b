/*
 * Lets the driver pick a taxi status (free, dinner or repair) from three image buttons, then
 * returns to the map screen. onCreate finds the current status's position in the taxi's status
 * list, disables the matching button and shows that status's name. A click asks for the change
 * only when it differs from the current one, and always returns to the map. While open, the screen
 * listens for alerts and order events on the shared taxi controller, and onDestroy unregisters
 * both listeners.
 */
package com.tms.smarttaxidriver;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tms.smarttaxidriver.controllers.AlertListener;
import com.tms.smarttaxidriver.controllers.AlertListenerFactory;
import com.tms.smarttaxidriver.controllers.OrdersListener;
import com.tms.smarttaxidriver.data.TaxiStatus;
import com.tms.smarttaxidriver.tasks.ChangeStatusTask;
import com.tms.smarttaxidriver.utils.Helper;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

public class StatusesActivity extends MenuActivityBase {
	
	//#region Fields
	private ImageButton butFree;
	private ImageButton butDinner;
	private ImageButton butFix;
	
	private TextView twCurrentState;
	
	/**
	 * Built by AlertListenerFactory in onCreate and kept so onDestroy can unregister the same
	 * instance.
	 */
	private AlertListener alertListener;	
	//#endregion
	
	 //#region Listeners
	private OrdersListener ordersListener = new OrdersListener() {
		
		@Override
		public void SomeOrdersWereRemoved() {
			
		}
		
		@Override
		public void NewOrdersAvailable() {
			
		}
		
		@Override
		public void OrderWasCancelledFromOperator() {
			
		}
		
		// An order assigned by the operator takes priority over status selection: the notification
		// is posted first, then the map screen opens and this one finishes. The other three events
		// are ignored here.
		@Override
		public void OrderWasSetFromOperator() {
			Helper.getInstance().createOrderNotification(StatusesActivity.this);
			Intent i= new Intent(StatusesActivity.this,Helper.getMapActivity());
			startActivity(i);
			finish();
		}
	};
	//#endregion
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_statuses);
			
		initButtons();
		
		TextView txtHeader=((TextView)findViewById(R.id.status_tw_header));
		txtHeader.setTypeface(SmartTaxiContext.fontLight);
		txtHeader=((TextView)findViewById(R.id.status_txt_dinner));
		txtHeader.setTypeface(SmartTaxiContext.fontLight);
		txtHeader=((TextView)findViewById(R.id.status_txt_free));
		txtHeader.setTypeface(SmartTaxiContext.fontLight);
		txtHeader=((TextView)findViewById(R.id.status_txt_fix));
		txtHeader.setTypeface(SmartTaxiContext.fontLight);
		
		twCurrentState=((TextView)findViewById(R.id.status_tw_current_status));
		twCurrentState.setTypeface(SmartTaxiContext.fontLight);
		
		// Finds the array position of the current status. If no id matches, the index stays 0, so
		// the screen then treats the taxi as free.
		TaxiStatus[] allTaxiStatuses=SmartTaxiContext.getTaxi().getStatuses();		
		int currentStatusIndex=0;
		for(int i=0;i<allTaxiStatuses.length;i++)
		{
			if(SmartTaxiContext.getTaxi().CurrentTaxi.StatusId==allTaxiStatuses[i].Id)
			{
				currentStatusIndex=i;
				break;
			}
		}
		
		// The array position, not the status id, picks the label and the disabled button. For
		// example, a current status at position 1 disables the dinner button and shows the dinner
		// text. Positions above 2 leave every button enabled with the undefined text.
		String currentStatusStr=getString(R.string.undefined);
		switch(currentStatusIndex)
		{
		case 0:
			butFree.setEnabled(false);
			currentStatusStr=getString(R.string.status_free);
			break;
		case 1:
			butDinner.setEnabled(false);
			currentStatusStr=getString(R.string.status_dinner);
			break;
		case 2:
			butFix.setEnabled(false);
			currentStatusStr=getString(R.string.status_repair);
			break;
		}
		// The chosen label is substituted into the current_status_format string.
		twCurrentState.setText(String.format(getString(R.string.current_status_format),currentStatusStr));

		alertListener=AlertListenerFactory.create(this);
		
		// Both listeners are added after the views are set up, so callbacks never find
		// uninitialised fields. They must be removed in onDestroy.
		SmartTaxiContext.getTaxi().addAlertListener(alertListener);
		SmartTaxiContext.getTaxi().addOrdersListener(ordersListener);	
	}
	
	//#region Private methods
	private void initButtons() {
		
		butFree = (ImageButton)findViewById(R.id.status_but_free);
		butFree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Status ids 1, 2 and 3 are fixed for free, dinner and repair. onCreate instead
				// matches the current status by its position in the array.
				registrStatus(SmartTaxiContext.getTaxi().getStatusById(1));				
			}
		});

		butDinner =(ImageButton) findViewById(R.id.status_but_dinner);
		butDinner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				registrStatus(SmartTaxiContext.getTaxi().getStatusById(2));
			}
		});
		
		butFix=(ImageButton) findViewById(R.id.status_but_fix);
		butFix.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				registrStatus(SmartTaxiContext.getTaxi().getStatusById(3));
			}
		});
	}
	
	private void closeActivity()
	{
		Intent i= new Intent(StatusesActivity.this,Helper.getMapActivity());
		startActivity(i);
		
		finish();
	}
	
	/**
	 * Re-selecting the current status sends nothing but still leaves the screen.
	 */
	private void  registrStatus(TaxiStatus status)
	{		
		if(SmartTaxiContext.getTaxi().CurrentTaxi.StatusId!=status.Id)
		{
			// The ChangeStatusTask is started before closeActivity, so the request is issued even
			// though this activity finishes right away.
			ChangeStatusTask changeTask=new ChangeStatusTask(this);
			changeTask.execute(status);
		}
		
		closeActivity();
	}
	//#endregion
	
	@Override
	public void onBackPressed() {
		// Back acts like a status choice without a change and returns to the map screen.
		closeActivity();
	}
	
	@Override
	protected void onDestroy() {
		// Removes the exact instances added in onCreate, so the taxi controller no longer calls
		// into a destroyed activity.
		SmartTaxiContext.getTaxi().removeListener(alertListener);
		SmartTaxiContext.getTaxi().removeListener(ordersListener);
		super.onDestroy();
	}
}
