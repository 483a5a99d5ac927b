/*
 * Reuses the alert layout to tell the driver that their alert was processed. It switches the logo
 * to the gray image, hides the GPS message, sets the processed text and hides both buttons, so the
 * screen only shows information.
 */
package com.tms.smarttaxidriver;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * This activity is displayed when the driver's alert has been processed
 *
 */
public class AlertResolvedActivity extends MenuActivityBase {
	
	private Button alertNextBut;
	private Button alertBackBut;
	private TextView alertInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        // setContentView comes after requestWindowFeature, as Android requires.
        setContentView(R.layout.activity_alert);
        
        ImageView alertLogo = (ImageView)findViewById(R.id.alert_logo);
        alertLogo.setImageResource(R.drawable.alert_gray);

        TextView alertMsg = (TextView)findViewById(R.id.alert_tw_msg);
        alertMsg.setVisibility(View.GONE);
		
		alertInfo = (TextView) findViewById(R.id.alert_tw_info); 
		alertInfo.setText(getString(R.string.alert_processed));
		
		alertBackBut = (Button) findViewById(R.id.alert_but_cancel);
        // INVISIBLE keeps the buttons' space, so the layout matches the other alert screens.
        alertBackBut.setVisibility(View.INVISIBLE);
		
        alertNextBut = (Button) findViewById(R.id.alert_but_ok);
        alertNextBut.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		this.setBlockTwoMainMenuButtons(false);
	}
}
