/*
 * Runs the trip meter screen while an order is under way: a one-second loop redraws elapsed time,
 * distance and fare, and a ten-second loop reloads the list of orders, news and messages. Both
 * loops run on the activity's Handler and read shared state from the taxi controller returned by
 * SmartTaxiContext.getTaxi(). Listeners registered in onCreate for orders, alerts, the order
 * filter and internet status feed updates into the list and the warning labels, and onDestroy
 * removes them along with pending loop callbacks. The wait and finish buttons stop both loops,
 * detach the orders listener, tell the controller to change phase and replace this screen.
 */
package com.tms.smarttaxidriver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tms.smarttaxidriver.controllers.AlertListener;
import com.tms.smarttaxidriver.controllers.AlertListenerFactory;
import com.tms.smarttaxidriver.controllers.OrdersListener;
import com.tms.smarttaxidriver.controllers.TaxiController;
import com.tms.smarttaxidriver.data.OrderInfo;
import com.tms.smarttaxidriver.data.OrderType;
import com.tms.smarttaxidriver.data.TripInfo;
import com.tms.smarttaxidriver.data.WaitingInfo;
import com.tms.smarttaxidriver.providers.InetListener;
import com.tms.smarttaxidriver.providers.InetProvider;
import com.tms.smarttaxidriver.providers.OrderListFilterListener;
import com.tms.smarttaxidriver.utils.FontManager;
import com.tms.smarttaxidriver.utils.GlobalSettings;
import com.tms.smarttaxidriver.utils.Helper;
import com.tms.smarttaxidriver.utils.Logger;
import com.tms.smarttaxidriver.utils.OrdersNewsMessagesHelpers;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

import java.text.DecimalFormat;
import java.util.List;

public class MeterActivity extends MenuActivityBase implements
		OrderListFilterListener {

	private TextView twMessage;
	private TextView twInetMessage;
	private TextView twNoOrders;
	private Handler handler;
	private TextView twCost;
	private TextView twTime;
	private TextView twMileage;
	private TextView twDestinationAddress;
	private LinearLayout llDestinationAddressPanel;
	private Button waitButton;
	private Button finishButton;
	private ListView ordersList;
	private AlertListener alertListener;
	
	/**
	 * Delay in milliseconds between meter refreshes; updateDistance reposts itself with it.
	 */
	private final int UpdatePeriod = 1000;
	/**
	 * Delay in milliseconds between list reloads; updateList reposts itself with it.
	 */
	private final int UpdateOrdersPeriod = 10000;
	
	/**
	 * Sorted array currently shown in the list; item clicks index into it by position, so it must
	 * be replaced together with the adapter in updateList.
	 */
	private OrderInfo[] ordersInfo;

	@Override
	public void onBackPressed() {
		// the back button is disabled on this screen
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_meter);

		twMessage = (TextView) findViewById(R.id.meter_tw_message);
		twMessage.setVisibility(View.GONE);

		twInetMessage = (TextView) findViewById(R.id.meter_tw_inetmessage);
		twInetMessage.setVisibility(View.GONE);
		
		twNoOrders = (TextView) findViewById(R.id.meter_tw_no_orders);
		twNoOrders.setTypeface(SmartTaxiContext.fontRegular);

		handler = new Handler();

		twCost = (TextView) findViewById(R.id.meter_tw_sum);
		twCost.setTypeface(SmartTaxiContext.fontRegular);

		twTime = (TextView) findViewById(R.id.meter_tw_time);
		twTime.setTypeface(SmartTaxiContext.fontRegular);
		FontManager.markAsIconContainer(findViewById(R.id.meter_tw_timeimage));

		twMileage = (TextView) findViewById(R.id.meter_tw_mileage);
		twMileage.setTypeface(SmartTaxiContext.fontRegular);
		FontManager.markAsIconContainer(findViewById(R.id.meter_tw_mileageimage));

		ordersList = (ListView) findViewById(R.id.meter_lv_orders);
		ordersList.setBackgroundColor(SmartTaxiContext.isNightMode ? getResources().getColor(R.color.night_bg) : Color.WHITE);
		ordersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// position comes from the adapter built on this same array, so it is always within
				// range here.
				OrderInfo info = ordersInfo[position];

				processClickOnOrder(info);

			}
		});
		
		llDestinationAddressPanel = (LinearLayout) findViewById(R.id.meter_ll_destinationaddress_panel);
		
		twDestinationAddress = (TextView) findViewById(R.id.meter_tw_destinationaddress);
		FontManager.markAsIconContainer(findViewById(R.id.meter_tw_destinationaddressicon));
		
		showDestinationAddressInfo();
		
		initButtons();

		try {
			// onCreate runs on the UI thread, so runOnUiThread executes the list refresh at once;
			// that refresh then schedules its own repeats.
			updateOrdersList();
		} catch (Exception e) {
			Logger.Write("MeterActivity.onCreate. %s", e);
		}
		
		alertListener = AlertListenerFactory.create(this);
		
		SmartTaxiContext.getTaxi().addOrdersListener(ordersListener);
		SmartTaxiContext.getTaxi().addAlertListener(alertListener);
		SmartTaxiContext.getTaxi().addOrdersFilterListener(this);
		
		InetProvider.getInstance().addListener(inetListener);
		
		// A delay of zero makes the first meter tick run on the next message loop pass; each tick
		// then reposts itself until its callbacks are removed.
		handler.postDelayed(updateDistance, 0);
	}

	/**
	 * Shows the destination panel only when there is a current order that allows its destination
	 * address; any exception while reading the order hides the panel instead of failing onCreate.
	 */
	private void showDestinationAddressInfo(){
		try {
			OrderInfo currentOrder = SmartTaxiContext.getTaxi().CurrentOrder;
			if (currentOrder == null || !currentOrder.canUseDestinationAddress()){
				llDestinationAddressPanel.setVisibility(View.GONE);
				return;
			}
			twDestinationAddress.setText(currentOrder.getFullDestinationAddress());
			llDestinationAddressPanel.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			llDestinationAddressPanel.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Routes a tapped entry by type: orders go to confirmation, messages and news go to the
	 * reader; null entries are ignored.
	 */
	private void processClickOnOrder(OrderInfo info) {
		if (info == null)
			return;

		switch (info.getOrderType()) {
		case Order:
			showOrder(info);
			break;
		case Message:
		case News:
			showNewsMessage(info);
			break;
		}
	}

	/**
	 * A failed mark-as-read only shows a toast, and the reader still opens. The entry is passed
	 * through SmartTaxiContext rather than the intent, and this screen closes.
	 */
	private void showNewsMessage(OrderInfo info) {
		try {

			if (!SmartTaxiContext.getTaxi().markMessageNewsAsRead(info)) {
				Toast.makeText(this,
						getString(R.string.order_list_canNotMarkAsRead_msg),
						Toast.LENGTH_LONG).show();
			}

			Intent newActivity = new Intent(this, ReadNewsMessageActivity.class);
			SmartTaxiContext.NewsMessageForConfirmation = info.NewsMessage;
			this.startActivity(newActivity);
			this.finish();

		} catch (Exception e) {
			Logger.Write("MeterActivity.showNewsMessage. %s", e);
		}
	}

	/**
	 * Undoes every registration made in onCreate and stops both loops, so no callback touches this
	 * activity after it is destroyed.
	 */
	@Override
	protected void onDestroy() {
		SmartTaxiContext.getTaxi().removeListener(ordersListener);
		SmartTaxiContext.getTaxi().removeListener(alertListener);
		
		InetProvider.getInstance().removeListener(inetListener);

		SmartTaxiContext.getTaxi().removeOrdersFilterListener(this);

		if (handler != null) {
			handler.removeCallbacks(updateDistance);
			handler.removeCallbacks(updateList);
		}

		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Passes false to the base class menu-blocking setters each time the screen becomes
		// visible.
		setBlockThreeMainMenuButtons(false);
		setBlockChangeStatusHelpMenuButton(false);
	}
	
	/**
	 * Only changes to the set of available orders matter here; operator assign and cancel events
	 * are ignored on this screen.
	 */
	private OrdersListener ordersListener = new OrdersListener() {

		@Override
		public void OrderWasSetFromOperator() {
			return;

		}

		@Override
		public void OrderWasCancelledFromOperator() {
			return;

		}

		@Override
		public void NewOrdersAvailable() {
			updateOrdersList();
		}

		@Override
		public void SomeOrdersWereRemoved() {
			updateOrdersList();
		}

	};
	
	/**
	 * Routes every refresh through the UI thread, so listener callbacks can trigger it from any
	 * thread.
	 */
	private void updateOrdersList() {
		runOnUiThread(updateList);
	}
	
	/**
	 * Asks the helper for Message entries, passing false as its flag, and opens the first one
	 * returned, which finishes this activity; a null or empty result does nothing.
	 */
	private void ShowIfNeedUnreadMessage(final OrderInfo[] orders) {
		try {

			List<OrderInfo> messages = OrdersNewsMessagesHelpers.getInstance()
					.getJustMessagesNews(orders, OrderType.Message, false);

			if (messages == null || messages.isEmpty()) {
				return;
			} else {
				showNewsMessage(messages.get(0));
			}

		} catch (Exception e) {
			Logger.Write("MeterActivity.ShowIfNeedUnreadMessage %s", e);
		}

	}
	
	/**
	 * Does nothing when the controller already holds a next order. Otherwise it opens confirmation
	 * with the "nextorder" extra, hands the order over through SmartTaxiContext and, unlike
	 * showNewsMessage, keeps this activity open.
	 */
	private void showOrder(final OrderInfo info) {

		if (SmartTaxiContext.getTaxi().getNextOrder() != null)
			return;

		Intent newActivity = new Intent(this, ConfirmOrderActivity.class);
		newActivity.putExtra(GlobalSettings.NextOrderKey, true);
		SmartTaxiContext.OrderForConfirmation = info;
		this.startActivity(newActivity);

	}
	
	private Runnable updateDistance = new Runnable() {
		public void run() {

			try {
				TaxiController taxi = SmartTaxiContext.getTaxi();

				// The red GPS warning shows whenever the controller has no last known location.
				if (taxi.getLastKnowlocation() == null) {
					twMessage.setVisibility(View.VISIBLE);
					twMessage.setTextColor(getResources()
							.getColor(R.color.red));
				} else {
					twMessage.setVisibility(View.GONE);
				}

				if (!InetProvider.getInstance().IsInetAvailable()) {
					twInetMessage.setVisibility(View.VISIBLE);
					twInetMessage.setTextColor(getResources().getColor(
							R.color.red));
				} else {
					twInetMessage.setVisibility(View.GONE);
				}

				TripInfo tripInformation = taxi.getTripDetailsWithoutWaiting();

				DecimalFormat df = new DecimalFormat(GlobalSettings.DecimalMask);

				twTime.setText(Helper.getInstance().TimeToString(
						tripInformation.Seconds));
				
				twMileage.setText(String.format("%.2f КМ", tripInformation.Distance));
				
				// The fare is the trip amount without waiting, plus CurrentFare when
				// updateCurrentFare returns true or the fare is already positive, plus the waiting
				// cost when any waiting seconds exist. Example: amount 100, fare 40, 90 waiting
				// seconds costing 15 gives 155.
				if (taxi.updateCurrentFare() || taxi.CurrentFare > 0d )
					tripInformation.Amount += taxi.CurrentFare;				

				WaitingInfo waitingInformation = taxi.getSummaryStopInformation();

				if (waitingInformation.WaitingSeconds > 0) {
					tripInformation.Amount +=  waitingInformation.WaitingCost;
				}

				// The "#" pattern drops the fraction and rounds, so 154.6 is shown as "155"
				// followed by the upper-cased currency.
				twCost.setText(String.format("%s %s",
						df.format(tripInformation.Amount), taxi.NationalCurrency.toUpperCase()));

			} catch (final Exception e) {

				try {
					Logger.Write("MeterActivity.updateDistance.2. %s", e);

				} catch (Exception ex2) {
					Logger.Write("MeterActivity.updateDistance.1 %s", ex2);
				}
			}
			// The repost sits outside the try, so the meter keeps ticking even after an exception
			// in one tick.
			handler.postDelayed(this, UpdatePeriod);
		}
	};
	
	/**
	 * True only while updateList runs; FilterApplied reads it so it does not post a reload during
	 * a run.
	 */
	private boolean updateIsRunning = false;
	
	/**
	 * The repost sits inside the try, so an exception stops the periodic reload until
	 * FilterApplied or an orders event posts it again.
	 */
	private Runnable updateList = new Runnable() {
		public void run() {

			try {
				updateIsRunning = true;

				final TaxiController taxi = SmartTaxiContext.getTaxi();

				if (taxi != null) {

					OrderInfo[] orders = taxi.getOrders();

					if (orders != null) {

						ordersInfo = OrdersNewsMessagesHelpers.getInstance()
								.getDataInCorrectSorting(orders);

						// When nothing is listed but a current order and a next order both exist,
						// a single placeholder row appears. It holds the next order's phone in
						// Remarks and its address formatted through next_order_format.
						if (ordersInfo != null && ordersInfo.length == 0
								&& taxi.CurrentOrder != null
								&& SmartTaxiContext.getTaxi().getNextOrder() != null) {

							OrderInfo nextOrder = new OrderInfo();
							
							nextOrder.Remarks = "\n"
									+ SmartTaxiContext.getTaxi()
											.getNextOrder().Phone;

							nextOrder.Address = String
									.format(getString(R.string.next_order_format),
											SmartTaxiContext.getTaxi()
													.getNextOrder().Address);
							ordersInfo = new OrderInfo[] { nextOrder };

						} else if (ordersInfo.length == 0) {
							twNoOrders.setText(SmartTaxiContext.getTaxi().noOrdersMessage());
							twNoOrders.setVisibility(View.VISIBLE);
						} else {
							twNoOrders.setVisibility(View.INVISIBLE);
						}

						if (ordersList != null) {
							// Captures the scroll position before replacing the adapter and
							// restores it afterwards, so the driver keeps their place in the list
							// across reloads.
							int scrollPosition = ordersList.getFirstVisiblePosition();
							
							final OrderAdapter elementsAdapter = new OrderAdapter(
									MeterActivity.this, R.layout.order_list_item,
									ordersInfo);

							ordersList.setAdapter(elementsAdapter);

							ordersList.setSelection(scrollPosition);
							
							elementsAdapter.notifyDataSetChanged();

							// This may open an unread message and finish the activity on any
							// reload.
							ShowIfNeedUnreadMessage(ordersInfo);

						}

					}
				}

				handler.postDelayed(this, UpdateOrdersPeriod);

			} catch (final Exception e) {
				Logger.Write("MeterActivity.updateList %s", e);
			} finally {
				updateIsRunning = false;
			}
		}
	};
	
	/**
	 * Stops both loops and detaches the orders listener before processWaitingForClient, so this
	 * screen schedules no further refresh while the waiting screen replaces it.
	 */
	private View.OnClickListener butWaitListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			handler.removeCallbacks(updateDistance);
			handler.removeCallbacks(updateList);

			SmartTaxiContext.getTaxi().removeListener(ordersListener);

			SmartTaxiContext.getTaxi().processWaitingForClient();

			Intent intent = new Intent(MeterActivity.this,
					WaitingActivity.class);
			startActivity(intent);
			finish();

		}
	};
	
	/**
	 * Asks for confirmation first; only Yes stops the loops, detaches the listener, calls
	 * finishOrder and moves to OrderFinishActivity, while Cancel leaves everything running.
	 */
	private View.OnClickListener butFinishListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(MeterActivity.this)
					.setTitle(getString(R.string.meter_finishOrder_title))
					.setMessage(getString(R.string.meter_finishOrder_message))
					.setPositiveButton(getString(R.string.txt_but_yes),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									handler.removeCallbacks(updateDistance);
									handler.removeCallbacks(updateList);

									SmartTaxiContext.getTaxi()
											.removeListener(ordersListener);

									SmartTaxiContext.getTaxi().finishOrder();

									Intent intent = new Intent(MeterActivity.this,
											OrderFinishActivity.class);
									startActivity(intent);
									finish();
								}
							})
					.setNegativeButton(getString(R.string.txt_but_cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// do nothing
								}
							}).show();
		}

	};

	private void initButtons() {
		waitButton = (Button) findViewById(R.id.meter_but_wait);
		waitButton.setTypeface(SmartTaxiContext.fontRegular);
		waitButton.setOnClickListener(butWaitListener);

		finishButton = (Button) findViewById(R.id.meter_but_finish);
		finishButton.setTypeface(SmartTaxiContext.fontRegular);
		finishButton.setOnClickListener(butFinishListener);
	}

	/**
	 * Updates the internet warning as soon as status changes, instead of waiting for the next
	 * meter tick that performs the same check.
	 */
	private InetListener inetListener = new InetListener() {

		@Override
		public void InetAvailable() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					twInetMessage.setVisibility(View.GONE);

				}
			});

		}

		@Override
		public void InetUnavalable() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					twInetMessage.setVisibility(View.VISIBLE);
					twInetMessage.setTextColor(getResources().getColor(
							R.color.red));
				}
			});

		}

	};
	
	/**
	 * Requests an immediate list reload when the order filter changes, unless updateList is
	 * running at that moment.
	 */
	@Override
	public void FilterApplied() {
		try {
			if (updateIsRunning)
				return;

			handler.postDelayed(updateList, 0);
		} catch (Exception e) {
			Logger.Write(e.getMessage());
			Logger.Write("MeterActivity.FilterApplied %s", e);
		}
	}


}
