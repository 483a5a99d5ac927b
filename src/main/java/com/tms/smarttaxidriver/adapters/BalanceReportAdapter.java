/*
 * Binds a list of per-date balance report entries to a list view: each row shows a date header
 * and, beneath it, one detail line per history item with its amount, its reason or address, and an
 * optional order cost. Row views are recycled through a ViewHolder kept in the view tag. The
 * detail lines inside a row are cleared and inflated again on every bind, so no styling carries
 * over from an earlier position.
 */
package com.tms.smarttaxidriver.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tms.smarttaxidriver.R;
import com.tms.smarttaxidriver.data.DriverBalanceReportItem;
import com.tms.smarttaxidriver.data.DriverBalanceReportItemForDisplay;
import com.tms.smarttaxidriver.utils.GlobalSettings;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class BalanceReportAdapter extends BaseAdapter {
    private ArrayList<DriverBalanceReportItemForDisplay> data;
    private Context context;

    public BalanceReportAdapter(Context context, ArrayList<DriverBalanceReportItemForDisplay> data) {
        this.data = data;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be created before any data is available.
        return data != null ? data.size() : 0;
    }

    @Override
    public DriverBalanceReportItemForDisplay getItem(final int position) {
        return data != null ? data.get(position) : null;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final DriverBalanceReportItemForDisplay item = getItem(position);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only a newly inflated row needs its children looked up; a recycled row reuses the holder
        // stored in its tag here.
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.balance_report_item, null);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.Date.setText(item.Date);
        // Clearing is required because a recycled row still holds the detail lines of the date it
        // showed before; without it those lines would pile up under the new date.
        holder.History.removeAllViews();

        for (DriverBalanceReportItem historyItem : item.Items) {
            View balanceReportItemDetails = inflater.inflate(R.layout.balance_report_item_details, null);

            TextView txtSum = (TextView) balanceReportItemDetails.findViewById(R.id.balance_report_item_details_sum);
            TextView txtReason = (TextView) balanceReportItemDetails.findViewById(R.id.balance_report_item_details_reason);
            TextView txtOrderCost = (TextView) balanceReportItemDetails.findViewById(R.id.balance_report_item_details_order_Cost);

            // The "#" pattern prints no fraction digits and rounds half-even, so an amount of
            // 150.4 with currency X shows as "150 X", and 12.5 shows as "12".
            DecimalFormat df = new DecimalFormat(GlobalSettings.DecimalMask);

            // A non-empty address takes precedence; a null or empty address falls back to the
            // Reason text.
            String reason = (historyItem.Address != null && !TextUtils.isEmpty(historyItem.Address)) ? historyItem.Address : historyItem.Reason;

            txtSum.setText(String.format("%s %s", df.format(historyItem.Amount), historyItem.Currency));
            txtReason.setText(reason);
            // Only debit entries are recolored green. No reset branch is needed because every
            // detail view is freshly inflated with the layout's default colors.
            if (historyItem.IsDebit)
            {
                txtSum.setTextColor(context.getResources().getColor(R.color.green));
                txtReason.setTextColor(context.getResources().getColor(R.color.green));
            }

            if(historyItem.HasOrderAmount == 0)
            {
                // INVISIBLE rather than GONE keeps the space the cost view takes in the detail
                // layout.
                txtOrderCost.setVisibility(View.INVISIBLE);
            }
            else
            {
                txtOrderCost.setText(String.format("%s %s", df.format(historyItem.OrderAmount), historyItem.Currency));
                txtOrderCost.setVisibility(View.VISIBLE);
            }

            holder.History.addView(balanceReportItemDetails);
        }

        return convertView;
    }

    private ViewHolder createViewHolder(final View v) {
        ViewHolder holder = new ViewHolder();

        holder.Date = (TextView) v.findViewById(R.id.balance_report_item_date);
        holder.History = (LinearLayout) v.findViewById(R.id.balance_report_item_details_for_date);

        return holder;
    }

    public static class ViewHolder {
        public TextView Date;
        public LinearLayout History;
    }

}
