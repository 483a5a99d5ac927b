/*
 * Chat screen for private messages. It lists the messages held by MessagesListProvider, sorted by
 * date in a ChatAdapter, and sends new ones to the server on a background task. The list refreshes
 * only when something posts updateList: a new-message event (which also plays a sound) or an
 * orders event from the taxi controller; there is no periodic timer. A successful send adds the
 * message to the provider locally and redraws. An operator-assigned order moves to the map, and
 * back navigation depends on the "activityname" extra and the taxi's state.
 */
package com.tms.smarttaxidriver;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tms.smarttaxidriver.adapters.ChatAdapter;
import com.tms.smarttaxidriver.controllers.AlertListener;
import com.tms.smarttaxidriver.controllers.AlertListenerFactory;
import com.tms.smarttaxidriver.controllers.OrdersListener;
import com.tms.smarttaxidriver.controllers.TaxiController;
import com.tms.smarttaxidriver.data.MessageNews;
import com.tms.smarttaxidriver.data.OrderInfo;
import com.tms.smarttaxidriver.network.ServerConnectionWrapper;
import com.tms.smarttaxidriver.providers.InetListener;
import com.tms.smarttaxidriver.providers.InetProvider;
import com.tms.smarttaxidriver.providers.MessagesListListener;
import com.tms.smarttaxidriver.providers.MessagesListProvider;
import com.tms.smarttaxidriver.utils.GlobalSettings;
import com.tms.smarttaxidriver.utils.Helper;
import com.tms.smarttaxidriver.utils.Logger;
import com.tms.smarttaxidriver.utils.NewOrderSoundHelper;
import com.tms.smarttaxidriver.utils.OrdersNewsMessagesHelpers;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PrivateMessagesActivity extends MenuActivityBase
{
	public static final String CLASS_NAME="PrivateMessagesActivity";
	
	private EditText txtMessage;
	private Button btnSendMessage;	
    private ChatAdapter adapter;
    private ListView messagesContainer;
    private Handler updater;
    private Runnable updateList;   
    private List<OrderInfo> ordersInfo;
	/**
	 * Number of messages at the last rebuild. It starts at zero, and the list is rebuilt only when
	 * the sorted count exceeds it.
	 */
	private int messagesCount;
	private TextView inetMessage;
	private AlertListener alertListener;
	
	private String prevActivity;
	
    
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Null when the caller passed no "activityname" extra; onBackPressed then falls through to
		// the taxi-state checks.
		prevActivity=getIntent().getStringExtra(GlobalSettings.ActivityNameKey);
		
		setContentView(R.layout.activity_private_messages);
        initControls();
	}
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Listener removal runs after super.onDestroy; any exception from it is only logged.
		try
		{
			MessagesListProvider.getInstance().removeListener(messagesListListener);
			InetProvider.getInstance().removeListener(inetListener);
			SmartTaxiContext.getTaxi().removeListener(ordersListener);
			SmartTaxiContext.getTaxi().removeListener(alertListener);
			
		}
		catch(Exception ex)
		{
			Logger.Write(ex.toString());
		}
	}
    
	private void initButtons()
    {
		btnSendMessage=(Button) findViewById(R.id.chatSendButton);
		btnSendMessage.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v)
			{
				String msg=txtMessage.getText().toString();				
				// Empty text shows a hint toast, and nothing is sent.
				if (TextUtils.isEmpty(msg))
				{
					Toast.makeText(PrivateMessagesActivity.this, getString(R.string.writemessage_please_write_message), Toast.LENGTH_LONG).show();
					return;
				}
				new SendMessageTask().execute(msg);				
			}
		});
    }

    private void initControls()
    {    	
        // The button is wired before txtMessage is found. The click handler reads txtMessage only
        // when clicked, by which time it is set.
        initButtons();
        
        txtMessage = (EditText) findViewById(R.id.messageEdit);
        
        inetMessage=(TextView)findViewById(R.id.privatemessages_tw_inetmsg);
        inetMessage.setVisibility(View.GONE);        
              
        // Creates updateList, which must exist before it is posted below.
        initMessagesControl();
        
		try {
	        alertListener=AlertListenerFactory.create(this);
			SmartTaxiContext.getTaxi().addAlertListener(alertListener);
			SmartTaxiContext.getTaxi().addOrdersListener(ordersListener);
	        updater=new Handler();
	        updater.postDelayed(updateList, 0);		
	        
	        InetProvider.getInstance().addListener(inetListener);
	    	MessagesListProvider.getInstance().addListener(messagesListListener);
		}
		catch (Exception e)
		{
			Logger.Write(e.toString());
		}        
    }
	
	public void displayMessage()
    {
        // An empty chat has no adapter yet: updateList builds it with the new message.
        if (adapter == null) {
            updateList.run();
            return;
        }
        adapter.notifyDataSetChanged();
        scroll();
    }
    
    private void scroll() {
        // Selects the last row so the newest message is visible.
        messagesContainer.setSelection(messagesContainer.getCount() - 1);
    }
    
    private void initMessagesControl() {
    	                
        messagesContainer = (ListView) findViewById(R.id.messagesContainer);    	
    	updateList = new Runnable()
    	{			
   			@Override
   			public void run()
   			{
   				try {					
   					ordersInfo=MessagesListProvider.getInstance().getMessages();	
 			
   					// The internet banner is updated before the early return below, so it follows
   					// every run even when the messages are unchanged.
   					if (! InetProvider.getInstance().IsInetAvailable())
   					{
   						inetMessage.setVisibility(View.VISIBLE);
   						inetMessage.setTextColor(getResources().getColor(R.color.red));
   					}
   					else
   						inetMessage.setVisibility(View.GONE);
   					
   					List<OrderInfo> messages=OrdersNewsMessagesHelpers.getInstance().sortByDateMessages(ordersInfo);					
   					// With 3 messages shown and 3 returned, the run returns here without touching
   					// the list; with 4, a new ChatAdapter is built and the list scrolls to the
   					// end. A smaller count also leaves the list unchanged.
   					if (messages.size()>messagesCount)
   					{
   						messagesCount=messages.size();
   		   				adapter=new ChatAdapter(PrivateMessagesActivity.this,messages);
   					}
   					else
   					{
   						return;
   					}
   					
   					if(adapter!=null)
   					{
   						messagesContainer.setAdapter(adapter);

   						adapter.notifyDataSetChanged();

   						scroll();
   					}
   					
   				}
   				catch(Exception ex) {
   					Logger.Write(ex.toString());
   				}	
   			}
   		};   		        
    }
    
    private MessagesListListener messagesListListener=new MessagesListListener() {
		@Override
		public void NewMessage()
		{
			// Posted rather than run directly, so the refresh runs on the main thread the Handler
			// was created on.
			updater.postDelayed(updateList, 0);			
			NewOrderSoundHelper.playSound();
		}
	};
    
	private OrdersListener ordersListener = new OrdersListener()
	{
		
		@Override
		public void OrderWasSetFromOperator()
		{
			if(SmartTaxiContext.getTaxi().CurrentOrder!=null)
			{
				Helper.getInstance().createOrderNotification(PrivateMessagesActivity.this);
				Logger.Write("Order was set by operator. Starting to work with order");
				
				// Принимаем заказ
				Intent intent = new Intent(PrivateMessagesActivity.this, Helper.getMapActivity());
	        	startActivity(intent);        	
	        	PrivateMessagesActivity.this.finish();				
			}
		}
				
		@Override
		public void OrderWasCancelledFromOperator() { }
		
		@Override
		public void SomeOrdersWereRemoved()	{
			// Drops any queued refresh and runs the message update now on the UI thread.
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
		
	
	private InetListener inetListener=new InetListener() {
		@Override
		public void InetUnavalable()
		{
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
	public void onBackPressed()
	{
		// super.onBackPressed finishes this activity first; the target screen is then started.
		super.onBackPressed();
		
		TaxiController taxi = SmartTaxiContext.getTaxi();
		
		// Returns to the finish screen when that screen opened this one; it refills itself from
		// JustNowFinishedOrderInfo.
		if(prevActivity!=null && prevActivity.equals(OrderFinishActivity.CLASS_NAME))
		{
			startActivity(new Intent(this, OrderFinishActivity.class));
			finish();
			return;
		}
		Class<?> cls;
		// Otherwise, a current order with the taxi stopped leads to WaitingActivity, and anything
		// else to the map activity.
		if(taxi.CurrentOrder != null && taxi.isTaxiStopped())
			cls = WaitingActivity.class;
		else
			cls = Helper.getMapActivity();
		
		startActivity(new Intent(this, cls));
		finish();
	}
	
	private class SendMessageTask extends AsyncTask<String, Void, Void>
	{
		private Integer id;
		private String msg;
		
		@Override
		protected Void doInBackground(String... params)
		{
			try
			{				
				// doInBackground runs off the UI thread; onPostExecute reads the id and msg it
				// stores, on the UI thread, afterwards.
				msg=params[0];
				id=ServerConnectionWrapper.getInstance().sendPrivateMessageToServer(msg);
				
			}
			catch(Exception ex)
			{		
				// Any send failure is recorded as -1, which onPostExecute treats like any
				// non-positive id: the driver is told, and the typed text stays.
				id=-1;
			}			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			if(id>0)
			{
				MessageNews nm=new MessageNews();
				nm.Content=msg;
				  SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
				  Date now=new Date();
				  nm.CreatedDateTime=sdf.format(now);
				  // Stores whole seconds by dividing Date.getTime milliseconds by 1000; for
				  // example, 12345678 ms becomes 12345.
				  nm.CreatedDateTimeAsTicks=now.getTime()/1000;
				  nm.Id=id;
				  nm.Incoming=true;
				  
				  // The input is cleared only after a positive id, so a failed message can be
				  // resent as typed.
				  txtMessage.setText("");
				  
				  OrderInfo outgoingMessage=new OrderInfo();
				  outgoingMessage.NewsMessage=nm;
				  // Wrapped in an OrderInfo because the provider stores OrderInfo items;
				  // displayMessage then redraws the current adapter and scrolls to the end.
				  MessagesListProvider.getInstance().add(outgoingMessage);
				  displayMessage();
			}
			else
				Toast.makeText(PrivateMessagesActivity.this, getString(R.string.no_connection_with_server), Toast.LENGTH_LONG).show();
		}
	}
	
	
}
