/*
 * Reuses the order-cancel layout to tell the driver that the client cancelled the order. It sets
 * the info text and its font on create, and on start it passes false to the base class's
 * two-button block.
 */
package com.tms.smarttaxidriver;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.tms.smarttaxidriver.utils.SmartTaxiContext;

public class CancelOrderByOperatorActivity extends MenuActivityBase {

	private TextView orderInfo;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_order_cancel);

		orderInfo = findViewById(R.id.ordercancel_tw_info);
		orderInfo.setTypeface(SmartTaxiContext.fontRegular);
		// Replaces whatever text the shared layout holds with the client-cancel message.
		orderInfo.setText(getString(R.string.order_Canceled_by_client));
	}



	@Override
	protected void onStart()
	{
		super.onStart();
		setBlockTwoMainMenuButtons(false);
	}

}
