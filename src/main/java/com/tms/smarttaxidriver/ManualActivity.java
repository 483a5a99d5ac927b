/*
 * Displays a manual page bundled in the app assets, whose file name comes from the manual_name
 * string resource, and returns to the map activity on back press. Like the driver manual screen,
 * it registers an alert listener and an orders listener. When the operator assigns an order, the
 * orders listener posts a notification and jumps to the map. Both listeners are removed in
 * onDestroy.
 */
package com.tms.smarttaxidriver;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.tms.smarttaxidriver.controllers.AlertListener;
import com.tms.smarttaxidriver.controllers.AlertListenerFactory;
import com.tms.smarttaxidriver.controllers.OrdersListener;
import com.tms.smarttaxidriver.utils.Helper;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

public class ManualActivity  extends MenuActivityBase{

	private AlertListener alertListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_manual);

		alertListener = AlertListenerFactory.create(this);
		SmartTaxiContext.getTaxi().addAlertListener(alertListener);
		SmartTaxiContext.getTaxi().addOrdersListener(ordersListener);

		WebView webView = (WebView) findViewById(R.id.manual_webView);

		String manualFile = SmartTaxiApplication.getContext().getString(R.string.manual_name);
		String path = String.format("file:///android_asset/%s",manualFile);
		webView.loadUrl(path);

	}
	
	private void closeActivity() {
		Intent intent = new Intent(this, Helper.getMapActivity());
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		closeActivity();
	}

	/**
	 * Only operator assignment is acted on; the other order events are ignored while the manual is
	 * shown.
	 */
	private OrdersListener ordersListener = new OrdersListener() {
		@Override
		public void OrderWasSetFromOperator() {

			Helper.getInstance().createOrderNotification(ManualActivity.this);

			Intent intent = new Intent(ManualActivity.this, Helper.getMapActivity());
			startActivity(intent);
			finish();

		}
		@Override
		public void NewOrdersAvailable() {
		}

		@Override
		public void OrderWasCancelledFromOperator() {

		}

		@Override
		public void SomeOrdersWereRemoved() {

		}
	};

	@Override
	protected void onDestroy() {
		SmartTaxiContext.getTaxi().removeListener(alertListener);
		SmartTaxiContext.getTaxi().removeListener(ordersListener);
		super.onDestroy();
	}

}
