/*
 * Shows the driver's current balance and balance history. BalanceReportTask is started with this
 * activity as its report listener and later hands the result to BalanceReportReceived. A null
 * report hides the whole content. Otherwise the balance is shown with the taxi's national
 * currency, and the history list is backed by an adapter over the report's formatted data.
 */
package com.tms.smarttaxidriver;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tms.smarttaxidriver.adapters.BalanceReportAdapter;
import com.tms.smarttaxidriver.data.DriverBalanceReport;
import com.tms.smarttaxidriver.tasks.BalanceReportTask;
import com.tms.smarttaxidriver.tasks.IBalanceReportListener;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

/**
 * Activity with current balance and balance history.
 */
public class BalanceActivity extends MenuActivityBase implements IBalanceReportListener {

	private LinearLayout _mainContainer;
	private TextView _currentBalance;
	private ListView _balanceHistory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_balance);
		_mainContainer = (LinearLayout) findViewById(R.id.balance_main_container);
		_currentBalance = (TextView) findViewById(R.id.balance_currentBalance_text);
		_balanceHistory = (ListView) findViewById(R.id.balance_history_listview);
		// The list background follows night mode: the night_bg color at night, white otherwise.
		_balanceHistory.setBackgroundColor(SmartTaxiContext.isNightMode ? getResources().getColor(R.color.night_bg) : Color.WHITE);

		// Load the balance report in the background
		BalanceReportTask balanceReportTask = new BalanceReportTask(this, this);
		balanceReportTask.execute();
	}
	
	@Override
	public void BalanceReportReceived(DriverBalanceReport report) {

		// A null report leaves the screen empty, with no error text.
		if (report == null) {
			_mainContainer.setVisibility(View.INVISIBLE);
		} else {
			// Joins the balance and the currency with one space, for example "120.5" and the
			// currency code gives "120.5 " plus that code.
			this._currentBalance.setText(String.format("%s %s", report.CurrentBalance, SmartTaxiContext.getTaxi().NationalCurrency));
			this._mainContainer.setVisibility(View.VISIBLE);
			
			// Each load builds a new adapter over the report's formatted rows.
			BalanceReportAdapter adapter = new BalanceReportAdapter(this, report.getReportFormattedData());
			this._balanceHistory.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			
		}
	}
}
