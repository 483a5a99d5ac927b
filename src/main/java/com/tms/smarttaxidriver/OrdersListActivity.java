/*
 * Shows the driver a combined list of orders, news and messages, taken from the taxi controller
 * and sorted by a helper. A Runnable posted on a main-thread Handler rebuilds the adapter and then
 * reposts itself every ten seconds. New-order, removed-order and filter events trigger an
 * immediate rebuild, and an internet listener toggles a red banner. Tapping a row opens the order
 * confirmation screen or the news/message reader, handing the item over through static
 * SmartTaxiContext fields. An operator-assigned order jumps straight to the map. onDestroy stops
 * the refresh chain and unregisters every listener.
 */
package com.tms.smarttaxidriver;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tms.smarttaxidriver.controllers.AlertListener;
import com.tms.smarttaxidriver.controllers.AlertListenerFactory;
import com.tms.smarttaxidriver.controllers.OrdersListener;
import com.tms.smarttaxidriver.data.OrderInfo;
import com.tms.smarttaxidriver.providers.InetListener;
import com.tms.smarttaxidriver.providers.InetProvider;
import com.tms.smarttaxidriver.providers.OrderListFilterListener;
import com.tms.smarttaxidriver.utils.GlobalSettings;
import com.tms.smarttaxidriver.utils.Helper;
import com.tms.smarttaxidriver.utils.Logger;
import com.tms.smarttaxidriver.utils.OrdersNewsMessagesHelpers;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

public class OrdersListActivity extends MenuActivityBase implements OrderListFilterListener
{	
	private ListView ordersList;
	private Handler updater;
	private Runnable updateList;
	private AlertListener alertListener;	
	/**
	 * Holds the exact array given to the current adapter, so a clicked position indexes the same
	 * item the row shows.
	 */
	private OrderInfo[] ordersInfo;
	/**
	 * Set only while updateList is executing; FilterApplied skips its refresh while this is true.
	 */
	private boolean updateIsRunning;
	private TextView inetMessage;
	private TextView twNoOrders;

	/// Обработчик событий прихода заказов
	OrdersListener ordersListener = new OrdersListener()
	{
		@Override	public void OrderWasSetFromOperator()
		{
			if(SmartTaxiContext.getTaxi().CurrentOrder!=null)
			{
				Helper.getInstance().createOrderNotification(OrdersListActivity.this);
				Logger.Write("Order was set by operator. Starting to work with order");
				
				// Принимаем заказ
				Intent intent = new Intent(OrdersListActivity.this, Helper.getMapActivity());
	        	startActivity(intent);        	
	        	OrdersListActivity.this.finish();				
			}
		}
				
		@Override
		public void OrderWasCancelledFromOperator() { }
		
		@Override
		public void SomeOrdersWereRemoved()	{
			// Removing the pending callback before running updateList keeps a single refresh
			// chain, because every run posts itself again for ten seconds later.
			updater.removeCallbacks(updateList);
			runOnUiThread(updateList);			
		}

		@Override
		public void NewOrdersAvailable()
		{
			updater.removeCallbacks(updateList);
			runOnUiThread(updateList);
		}
	};	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_orders);
		
		ordersList = (ListView)findViewById(R.id.ordersList);
		ordersList.setBackgroundColor(SmartTaxiContext.isNightMode?getResources().getColor(R.color.night_bg):Color.WHITE);
		
        inetMessage=(TextView)findViewById(R.id.orders_tw_inetmessage);
    	inetMessage.setVisibility(View.GONE);
    	
    	twNoOrders=(TextView)findViewById(R.id.orders_tw_no_orders);
    	twNoOrders.setTypeface(SmartTaxiContext.fontRegular);     	

		ordersList.setOnItemClickListener (new AdapterView.OnItemClickListener()
		{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					OrderInfo order=ordersInfo[position];			
					processClickOnOrder(order);
				}
			}		
		);						
	      
		updateList=new Runnable() {
			@Override
			public void run() {
				try{
					
					// getting orders					
					updateIsRunning=true;
					// With no controller the list is left unchanged, but the next run is still
					// scheduled below.
					if(SmartTaxiContext.getTaxi()!=null) {
						ordersInfo=SmartTaxiContext.getTaxi().getOrders();						
						ordersInfo=OrdersNewsMessagesHelpers.getInstance().getDataInCorrectSorting(ordersInfo);	
						if (ordersInfo.length==0)
						{
							twNoOrders.setVisibility(View.VISIBLE);
							twNoOrders.setText(SmartTaxiContext.getTaxi().noOrdersMessage());							
						}
						else
						{
							twNoOrders.setVisibility(View.INVISIBLE);							
						}
						
						if (! InetProvider.getInstance().IsInetAvailable())
						{
							inetMessage.setVisibility(View.VISIBLE);
							inetMessage.setTextColor(getResources().getColor(R.color.red));
						}
						else
							inetMessage.setVisibility(View.GONE);
						
						// Keeps the scroll position in place across the adapter swap: with rows 4 to
						// 9 visible, the list is reselected at 4, and with row 0 at the top it stays
						// at 0.
						int posFirst=ordersList.getFirstVisiblePosition();						
						
						OrderAdapter adapter = new OrderAdapter(OrdersListActivity.this, R.layout.order_list_item, ordersInfo);
						ordersList.setAdapter(adapter);
						
						if (posFirst<=0)
						{
							ordersList.setSelection(0);
						}
						else
						{
							ordersList.setSelection(posFirst);
						}
						adapter.notifyDataSetChanged();
					}
					
					// Reschedules the refresh every ten seconds. Because this line is inside the
					// try, an exception earlier in the run stops the periodic refresh until a
					// listener or filter event posts it again.
					updater.postDelayed(updateList,GlobalSettings.OrdersRepeatEvery);
				}
				catch(Exception ex) {
					Logger.Write(ex.toString());
				}	
				finally
				{
					// Cleared even after a failure, so FilterApplied is never left blocked.
					updateIsRunning=false;
				}
			}				
		};			
				
		try
		{
			alertListener=AlertListenerFactory.create(this);
			if(SmartTaxiContext.getTaxi()!=null)
			{
				SmartTaxiContext.getTaxi().addAlertListener(alertListener);
				SmartTaxiContext.getTaxi().addOrdersListener(ordersListener);
				SmartTaxiContext.getTaxi().addOrdersFilterListener(this);
			}
			// The Handler is bound to the main thread's looper. The zero delay makes the first
			// refresh run after onCreate returns.
			updater=new Handler();
			updater.postDelayed(updateList, 0);					
			InetProvider.getInstance().addListener(inetListener);
		}
		catch (Exception e)
		{
			Logger.Write(e.toString());
		}
			
		showIfNeededOrderListFilterExplanation();
	}
	
	private void showIfNeededOrderListFilterExplanation()
	{
		try 
		{
			// Defaults to true, so the explanation keeps appearing until the driver confirms it
			// with the box ticked.
			Boolean showDialog=SmartTaxiContext.sharedPreferences.getBoolean(GlobalSettings.ShowOrdersListFilterExplanationKeyName, true);
			if (!showDialog) return;

			final Dialog openDialog=new Dialog(this);
			openDialog.setContentView(R.layout.dialog_orders_list_filter_explanation);		
			
			final CheckBox doNotShowAgainThisDialog=(CheckBox) openDialog.findViewById(R.id.dialog_orders_list_filter_cbx_do_not_show_again);
			
			
			Button btnOk=(Button) openDialog.findViewById(R.id.dialog_orders_list_filter_btn_ok);
		
			btnOk.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					SharedPreferences.Editor update=SmartTaxiContext.sharedPreferences.edit();
					// Stores the inverse of the checkbox. Closing the dialog any other way writes
					// nothing, so it appears again the next time this screen is created.
					update.putBoolean(GlobalSettings.ShowOrdersListFilterExplanationKeyName, !doNotShowAgainThisDialog.isChecked());
					update.apply();
					
					openDialog.dismiss();
				}
			});			
			
			openDialog.show();
		}
		catch(Exception e) { }
	}
	
	@Override
	public void onBackPressed()
	{				
		// Back opens the map activity and closes this list.
		Intent i=new Intent(this, Helper.getMapActivity());
		startActivity(i);
		finish();
	}

	@Override
	protected void onDestroy() {
		if(updater!=null)
			updater.removeCallbacks(updateList);
		
		if(SmartTaxiContext.getTaxi()!=null)
		{
			SmartTaxiContext.getTaxi().removeListener(alertListener);
			SmartTaxiContext.getTaxi().removeListener(ordersListener);
			SmartTaxiContext.getTaxi().removeOrdersFilterListener(this);
		}
		
		InetProvider.getInstance().removeListener(inetListener);		
		
		super.onDestroy();
	}

	private void processClickOnOrder(OrderInfo order) {
		if (order==null) return;
		switch (order.getOrderType())
		{
			case Order:
				showOrder(order);
				break;
			case News:
			case Message:
				showNewsMessage(order);
				break;
			// Item types other than Order, News and Message do nothing when clicked.
			default:
				break;
		}

	}
	
	
	private void showOrder(OrderInfo order)
	{
		Intent intent = new Intent(OrdersListActivity.this, ConfirmOrderActivity.class);			
		intent.putExtra(GlobalSettings.NextOrderKey, false);
		// The chosen order is handed over through the static SmartTaxiContext field rather than
		// the intent; only "nextorder" = false travels in the intent.
		SmartTaxiContext.OrderForConfirmation=order;
		startActivity(intent);
		finish();
	}
	
	private void showNewsMessage(OrderInfo order)
	{

		boolean marked= SmartTaxiContext.getTaxi().markMessageNewsAsRead(order);
		// A failed mark-as-read only shows a toast; the item is still opened.
		if (!marked)
		{
			String msg=getString(R.string.order_list_canNotMarkAsRead_msg);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();			
		}
				
	    Intent intent;
		
	    intent = new Intent(OrdersListActivity.this, ReadNewsMessageActivity.class);
	    SmartTaxiContext.NewsMessageForConfirmation=order.NewsMessage;
	    startActivity(intent);
		finish();
	}


	
	private InetListener inetListener=new InetListener() {
		@Override
		public void InetUnavalable()
		{
			// Posted through runOnUiThread so the banner is always changed on the UI thread,
			// whichever thread reports the change.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					inetMessage.setVisibility(View.VISIBLE);
					inetMessage.setTextColor(getResources().getColor(R.color.red));					
				}
			});	
		}
		
		@Override
		public void InetAvailable()
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					inetMessage.setVisibility(View.GONE);					
				}
			});			
		}
	};


	
	@Override
	public void FilterApplied()
	{
		try
		{
			// Returns early while a refresh is running; otherwise posts an immediate one.
			if (updateIsRunning) return;
			updater.postDelayed(updateList, 0);			
		}
		catch(Exception ex)
		{
			Logger.Write(ex.getMessage());
		}
	}
	

}
