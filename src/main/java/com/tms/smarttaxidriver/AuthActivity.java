/*
 * Gets an auth token, either scanned from a QR code or typed in. The token is saved in shared
 * preferences under "token", and the app restarts through SplashActivity. The scanner opens on its
 * own only when the internet is available and the ShowError extra is false; otherwise the offline
 * notice or the error label is shown instead. Scan results come back in onActivityResult. It keeps
 * the middle part of the scanned text, puts it in the text field and clicks the auth button in
 * code, so the same save path runs for scanned and typed tokens.
 */
package com.tms.smarttaxidriver;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.tms.smarttaxidriver.providers.InetProvider;
import com.tms.smarttaxidriver.utils.GlobalSettings;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

/**
 * Activity for token authentication by scanning a QR code.
 */
public class AuthActivity extends SmartTaxiActivityBase implements View.OnClickListener {

	private TextView lblErrorMessage;
	private boolean showMessage;
	private TextView inetMessage;
	private Button btnScanAgain;
	private Button btnAuth;
	private EditText txtToken;
	private ImageView btnExit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_auth);
		txtToken = (EditText) findViewById(R.id.txtToken);
		btnAuth = (Button) findViewById(R.id.btnAuth);
		btnExit = (ImageView)findViewById(R.id.btnExit);
		btnScanAgain = (Button) findViewById(R.id.btnScanAgain);
		lblErrorMessage = (TextView) findViewById(R.id.lblAuthError);
		inetMessage = (TextView) findViewById(R.id.auth_tw_inetmsg);
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			// Without extras showMessage stays false, so the scanner is opened.
			showMessage = bundle.getBoolean("ShowError");
		}

		subscribeEvents();

		if (!InetProvider.getInstance().IsInetAvailable()) {
			inetMessage.setVisibility(View.VISIBLE);
			inetMessage.setTextColor(getResources().getColor(R.color.red));
			lblErrorMessage.setVisibility(View.GONE);
		} else {
			inetMessage.setVisibility(View.INVISIBLE);

			if (!showMessage) {
				lblErrorMessage.setVisibility(View.GONE);
				openScanner();
			} else {
				lblErrorMessage.setVisibility(View.VISIBLE);
			}
		}
	}

	private void subscribeEvents() {
		btnExit.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// finish alone would only close this screen; System.exit(0) also ends the whole
				// process.
				System.exit(0);
			}
		});
		
		btnScanAgain.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openScanner();
			}
		});

		btnAuth.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String token = txtToken.getText().toString();
				// apply writes to disk in the background, but the new value is readable at once,
				// so SplashActivity sees it. An empty field stores an empty string.
				SmartTaxiContext.sharedPreferences.edit().putString(GlobalSettings.TokenKeyName, token).apply();
				Intent splashIntent = new Intent(AuthActivity.this, SplashActivity.class);
				startActivity(splashIntent);
				finish();
			}
		});
	}

	/**
	 * Splits on ";" and keeps the middle of exactly three parts: "a;b;c" gives "b". "a;b",
	 * "a;b;c;d", null and empty all give "". Trailing empty parts are dropped by split, so "a;b;"
	 * has two parts and gives "".
	 */
	private String getTokenWithoutHash(String str) {
		try {
			if (TextUtils.isEmpty(str)) {
				return "";
			}
			
			String [] tokenInfo = str.split(";");
			
			if ( tokenInfo != null && tokenInfo.length == 3 )
				return tokenInfo[1];
			
		} catch (Exception e) {

		}
		return "";
	}

	private void openScanner() {
		// Without a camera the scan-again button is disabled and a toast is shown, leaving manual
		// entry only.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			IntentIntegrator scanner = new IntentIntegrator(this);
			scanner.setPrompt(this.getString(R.string.scaner_label));
			scanner.initiateScan();
		} else {
			btnScanAgain.setEnabled(false);
			Toast.makeText(getApplicationContext(), "Your camera is broken", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_auth, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returns null when the request code is not the scanner's, and then the toast below is
		// shown.
		IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		// check if valid
		if (scanningResult != null && !TextUtils.isEmpty(scanningResult.getContents())) {

			String scanContent = scanningResult.getContents();
			Log.d("SCAN", "Scanned data received");
			 
			// Keep only the token part of the scanned data.
			scanContent = getTokenWithoutHash(scanContent);
			
			txtToken.setText(scanContent);
			// Saves the token and starts SplashActivity without a tap; a scan in the wrong format
			// saves an empty token.
			btnAuth.performClick();
		} else { // Invalid QR code provided or nothing scanned
			Toast.makeText(getApplicationContext(), SmartTaxiApplication.getContext().getString(R.string.no_data_scanned), Toast.LENGTH_SHORT).show();
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
}
