/*
 * Shows chat messages, each wrapped in an OrderInfo whose NewsMessage holds the text, as list
 * rows. getView reuses rows through a ViewHolder and builds a header from the message time
 * relative to now. It then calls setAlignment to restyle the bubble left or right by the Incoming
 * flag. The driver's and company's first letters come from the shared TaxiController in
 * SmartTaxiContext and are written into author badges, which setAlignment hides for both
 * directions.
 */
package com.tms.smarttaxidriver.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tms.smarttaxidriver.R;
import com.tms.smarttaxidriver.controllers.TaxiController;
import com.tms.smarttaxidriver.data.MessageNews;
import com.tms.smarttaxidriver.data.OrderInfo;
import com.tms.smarttaxidriver.utils.Helper;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ChatAdapter extends BaseAdapter {

    /**
     * The caller's list is held by reference, so the add methods change that same list; the view
     * only redraws after notifyDataSetChanged.
     */
    private final List<OrderInfo> messages;
    private Activity context;

    public ChatAdapter(Activity context, List<OrderInfo> messages) {
        this.context = context;
        this.messages = messages;
    }



    @Override
    public int getCount() {
        // A null list is reported as empty.
        return messages != null ? messages.size() : 0;
    }

    @Override
    public OrderInfo getItem(final int position) {
        return messages != null ? messages.get(position) : null;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final OrderInfo item = getItem(position);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (null == convertView) {
            convertView = inflater.inflate(R.layout.list_item_chat_message, null);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The header depends on the day count Helper returns between the message date and now.
        // Zero or less gives only the time, such as "14:05". Exactly one inserts that time into
        // the localized yesterday string. Anything larger shows the CreatedDateTime text as
        // received.
        Date messageDate = item.NewsMessage.getDate();
        Helper helper = Helper.getInstance();

        String date = "";
        int daysDifference = helper.getDaysDifference(messageDate, new Date(System.currentTimeMillis()));

        if (daysDifference <= 0)
        {
            SimpleDateFormat fmt = new SimpleDateFormat("HH:mm");
            date = fmt.format(messageDate);
        }
        else if (daysDifference == 1)
        {
            SimpleDateFormat fmt = new SimpleDateFormat("HH:mm");
            String dateString = fmt.format(messageDate);

            date = context.getString(R.string.message_date_yesterday, dateString);
        }
        else
        {
            date = item.NewsMessage.CreatedDateTime;
        }


        // Alignment is reapplied on every bind because a recycled row keeps the gravity,
        // background and layout rules left by its previous message.
        setAlignment(holder, item.NewsMessage.Incoming);
        holder.txtMessage.setText(item.NewsMessage.Content);

        String txtHeader = date;

        // Only outgoing messages (Incoming false) can carry the author name. When the taxi's
        // DisplayAuthorNameInMessage setting is on, the name goes on its own line above the time.
        if (!item.NewsMessage.Incoming) {
            if (SmartTaxiContext.getTaxi().DisplayAuthorNameInMessage)
                txtHeader = item.NewsMessage.AuthorName + "\n" + date;
        }

        holder.txtInfo.setText(txtHeader);

        TaxiController taxi = SmartTaxiContext.getTaxi();
        String firstDriverLetter = "";
        String firstCompanyLetter = "";
        // Without a current taxi, both initials stay empty strings.
        if(taxi.CurrentTaxi != null) {
            firstDriverLetter = taxi.CurrentTaxi.getDriverNameFirstChar();
            firstCompanyLetter = taxi.CurrentTaxi.getCompanyNameFirstChar();
        }

        holder.txtOutcomAuthorName.setText(firstDriverLetter);
        holder.txtIncomAuthorName.setText(firstCompanyLetter);

        return convertView;
    }


    public void add(OrderInfo message) {
        messages.add(message);
    }

    public void add(List<MessageNews> messages) {
        for (MessageNews message : messages) {
            OrderInfo item = new OrderInfo();
            item.NewsMessage = message;
            this.messages.add(item);
        }
    }

    /**
     * Both branches set the same properties in mirror image, so every bind fully overwrites the
     * previous styling. Incoming bubbles get in_message_bg and right gravity; outgoing ones get
     * out_message_bg and left gravity.
     */
    private void setAlignment(ViewHolder holder, boolean isIncoming) {
        if (isIncoming) {
            holder.contentWithBG.setBackgroundResource(R.drawable.in_message_bg);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            holder.contentContainer.setGravity(Gravity.RIGHT);
            holder.contentWithBG.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
            // Passing 0 clears the opposite rule; otherwise a row recycled from a left-aligned
            // message would end up with both parent-left and parent-right rules set.
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.content.setLayoutParams(lp);

            layoutParams = (LinearLayout.LayoutParams) holder.txtMessage.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            holder.txtMessage.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) holder.txtInfo.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            holder.txtInfo.setLayoutParams(layoutParams);

            // Both badges are hidden in this branch and in the outgoing one, so the initials
            // written in getView never show.
            holder.OutcomingAuthorRelativeLayour.setVisibility(View.GONE);
            holder.IncomingAuthorRelativeLayour.setVisibility(View.GONE);
        } else {
            holder.contentWithBG.setBackgroundResource(R.drawable.out_message_bg);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            holder.contentContainer.setGravity(Gravity.LEFT);
            holder.contentWithBG.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.content.setLayoutParams(lp);

            layoutParams = (LinearLayout.LayoutParams) holder.txtMessage.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            holder.txtMessage.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) holder.txtInfo.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            holder.txtInfo.setLayoutParams(layoutParams);

            holder.OutcomingAuthorRelativeLayour.setVisibility(View.GONE);
            holder.IncomingAuthorRelativeLayour.setVisibility(View.GONE);
        }

    }

    /**
     * Runs once per inflated row. Each ID must exist in list_item_chat_message, or the null view
     * fails later when setAlignment or getView uses it.
     */
    private ViewHolder createViewHolder(final View v) {
        ViewHolder holder = new ViewHolder();
        holder.txtMessage = (TextView) v.findViewById(R.id.txtMessage);
        holder.content = (LinearLayout) v.findViewById(R.id.content);
        holder.contentWithBG = (LinearLayout) v.findViewById(R.id.contentWithBackground);
        holder.txtInfo = (TextView) v.findViewById(R.id.txtInfo);

        holder.OutcomingAuthorRelativeLayour = (RelativeLayout) v.findViewById(R.id.msg_outcom_author);
        holder.IncomingAuthorRelativeLayour = (RelativeLayout) v.findViewById(R.id.msg_incom_author);
        holder.txtIncomAuthorName = (TextView) v.findViewById(R.id.msg_incom_author_name);
        holder.txtOutcomAuthorName = (TextView) v.findViewById(R.id.msg_outcom_author_name);

        holder.contentContainer = (LinearLayout) v.findViewById(R.id.contentContainer);

        return holder;
    }

    private static class ViewHolder {
        public TextView txtMessage;
        public TextView txtInfo;
        public LinearLayout content;
        public LinearLayout contentWithBG;

        public LinearLayout contentContainer;

        public RelativeLayout OutcomingAuthorRelativeLayour;
        public RelativeLayout IncomingAuthorRelativeLayour;
        public TextView txtOutcomAuthorName;
        public TextView txtIncomAuthorName;
    }

}
