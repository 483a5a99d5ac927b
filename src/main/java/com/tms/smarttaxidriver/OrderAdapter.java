/*
 * Turns the OrderInfo array built by MeterActivity into list rows, choosing a layout for each
 * entry by its type: order, news or message. Each getView call inflates a new row and attaches a
 * fresh ViewHolder as its tag; convertView is never reused. Order rows also read the shared taxi
 * controller for its company, state and cached distances, and write the cached distance back onto
 * the OrderInfo. They may also start an approximate distance calculation that receives the row's
 * holder.
 */
package com.tms.smarttaxidriver;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tms.smarttaxidriver.controllers.TaxiController;
import com.tms.smarttaxidriver.data.MessageNews;
import com.tms.smarttaxidriver.data.OrderDistance;
import com.tms.smarttaxidriver.data.OrderInfo;
import com.tms.smarttaxidriver.data.OrderState;
import com.tms.smarttaxidriver.utils.FontManager;
import com.tms.smarttaxidriver.utils.GlobalSettings;
import com.tms.smarttaxidriver.utils.Helper;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

import java.util.Locale;

public class OrderAdapter extends ArrayAdapter<OrderInfo> {

	/**
	 * Row view references: text is always set, firm and cat only for order rows, icon only for
	 * news and message rows, and order only for order rows.
	 */
	public static class ViewHolder {
		public TextView text;
		public TextView firm;
		public TextView cat;
		public TextView icon;
		public OrderInfo order;
	}

	/**
	 * getView and getCount read only this array; setData replaces it and asks the list to redraw.
	 */
	private OrderInfo[] entries;
	private Activity activity;

	public OrderAdapter(Activity activity, int textViewResourceId,
			OrderInfo[] entries) {
		super(activity, textViewResourceId, entries);
		this.entries = entries;
		this.activity = activity;
	}

	public void setData(final OrderInfo[] entries) {
		this.entries = entries;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return entries.length;
	}

	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {

		// Positions past the end of entries, and null entries, yield a null view.
		OrderInfo info = entries.length > position ? entries[position] : null;

		if (info == null) {
			return null;
		}

		return renderByOrderType(info);
	}

	/**
	 * Any order type other than these three yields a null view.
	 */
	private View renderByOrderType(OrderInfo info) {
		switch (info.getOrderType()) {
		case Order:
			return renderAsOrder(info);
		case News:
			return renderAsNews(info.NewsMessage);
		case Message:
			return renderAsMessage(info.NewsMessage);
		}

		return null;

	}

	/**
	 * Uses the night layout when night mode is on. Messages show their content cut to
	 * MaxCharactersInMessagePreview plus "...", so with a limit of 40 a 55-character text shows
	 * its first 40 characters and "...". Other entries show the upper-cased title, and the icon
	 * colour marks read or unread.
	 */
	private View renderAsMessage(MessageNews message) {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		int resId = SmartTaxiContext.isNightMode ? R.layout.message_list_item_night : R.layout.message_list_item;
		
		View view = inflater.inflate(resId, null);

		final ViewHolder viewHolder = new ViewHolder();

		viewHolder.text = (TextView) view.findViewById(R.id.message_tw_title);
		viewHolder.text.setTypeface(SmartTaxiContext.fontRegular);

		viewHolder.icon = (TextView) view.findViewById(R.id.message_icon);
		FontManager.markAsIconContainer(viewHolder.icon, FontManager.getTypeface());

		view.setTag(viewHolder);

		view.setBackgroundResource(R.color.order_background);

		if (message.isMessage()) {
			String content = message.Content;

			if (content.length() > GlobalSettings.MaxCharactersInMessagePreview) {
				content = content.substring(0, GlobalSettings.MaxCharactersInMessagePreview) + "...";
			}
			viewHolder.text.setText(content);
		} else {
			viewHolder.text.setText(message.Title.toUpperCase(Locale.US));
		}

		if (message.IsRead) {
			viewHolder.icon.setTextColor(SmartTaxiApplication.getContext()
					.getResources().getColor(R.color.message_read_bg));
		} else {
			viewHolder.icon.setTextColor(SmartTaxiApplication.getContext()
					.getResources().getColor(R.color.message_unread_bg));
		}

		return view;
	}

	private View renderAsNews(MessageNews news) {

		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.news_list_item, null);

		final ViewHolder viewHolder = new ViewHolder();

		viewHolder.text = (TextView) view.findViewById(R.id.news_tw_title);
		viewHolder.text.setTypeface(SmartTaxiContext.fontRegular);

		viewHolder.icon = (TextView) view.findViewById(R.id.news_icon);
		FontManager.markAsIconContainer(viewHolder.icon, FontManager.getTypeface());

		view.setTag(viewHolder);

		view.setBackgroundResource(R.color.order_background);

		// The title is upper-cased with Locale.US, so the result does not depend on the device
		// locale; the trailing newline adds an empty second line to the row.
		String text = news.Title.toUpperCase(Locale.US); 
				
		text += "\n";
				
		viewHolder.text.setText(text);

		if (news.IsRead) {
			viewHolder.icon.setTextColor(SmartTaxiApplication.getContext()
					.getResources().getColor(R.color.news_read_bg));
		} else {
			viewHolder.icon.setTextColor(SmartTaxiApplication.getContext()
					.getResources().getColor(R.color.news_unread_bg));
		}

		return view;

	}

	private View renderAsOrder(OrderInfo order) {

		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.order_list_item, null);

		final ViewHolder viewHolder = new ViewHolder();
		viewHolder.text = (TextView) view.findViewById(R.id.order_list_text);
		viewHolder.text.setTypeface(SmartTaxiContext.fontRegular);

		viewHolder.firm = (TextView) view.findViewById(R.id.order_list_firm);
		viewHolder.firm.setTypeface(SmartTaxiContext.fontLight);

		viewHolder.cat = (TextView) view.findViewById(R.id.order_list_logo);
		viewHolder.cat.setTypeface(SmartTaxiContext.fontLight);

		view.setTag(viewHolder);

		final TaxiController taxi = SmartTaxiContext.getTaxi();
		final Helper helper = Helper.getInstance();

		// An order counts as own when OriginCompanyId is -1 or equals the current taxi's company;
		// for example, origin 7 with company 5 gets the sync background.
		boolean ownOrder = order.OriginCompanyId != -1
				&& order.OriginCompanyId != taxi.CurrentTaxi.CompanyId ? false
				: true;

		if (ownOrder) {
			view.setBackgroundResource(R.color.order_background);
		} else {
			view.setBackgroundResource(R.color.order_sync_background);
		}

		// A distance cached by the controller overrides the order's stored length and marks it
		// approximate, together with where the taxi stood when it was measured.
		OrderDistance distance = taxi.getDistanceToOrder(order.Identifier());

		if (distance != null) {
			order.IsApproximateLength = true;
			order.LengthToOrder = distance.Distance;
			order.TaxiLocationWhenLengthToOrderCalculated = distance.TaxiLocation;
		}

		// The description includes the distance only when the length is approximate and the taxi
		// is Free.
		if (order.IsApproximateLength && taxi.TaxiState == OrderState.Free) {
			viewHolder.text
					.setText(Helper.getInstance().getOrderDesc(order,
							order.LengthToOrder, true, true));
		} else {
			viewHolder.text.setText(Helper.getInstance().getOrderDesc(order,
					true, true));
		}

		viewHolder.firm.setText(order.OriginCompanyName);
		viewHolder.cat.setText(order.CategoryName);
		viewHolder.order = order;

		// Only plain orders near the taxi, while it is Free, get distance handling. They are
		// recalculated when no approximate length exists or the helper says it is stale, and the
		// holder is passed so the result can reach this row. Otherwise orders within
		// MarkOrdersNear become bold, which also replaces the custom font with the default bold
		// one.
		if (order.NewsMessage == null && helper.isOrderNearMe(order)
				&& taxi.TaxiState == OrderState.Free) {
			if (!order.IsApproximateLength
					|| helper.needToReCalcDistanceToOrder(order)) {
				Helper.calcApproximateDistanceToOrder(order, viewHolder);
			} else {
				if (order.LengthToOrder <= taxi.MarkOrdersNear)
					viewHolder.text.setTypeface(null, Typeface.BOLD);
			}

		}
		return view;
	}

}
