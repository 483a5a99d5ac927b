/*
 * Shows one news item or message held in the shared context and sends the driver back to the right
 * screen afterwards. The item is read once when the activity is constructed, and onCreate fills
 * the title, content and date views from it. Both the OK button and the back key leave the same
 * way: to the meter screen if the taxi has a current order, otherwise to the orders list,
 * finishing this activity.
 */
package com.tms.smarttaxidriver;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.tms.smarttaxidriver.data.MessageNews;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

public class ReadNewsMessageActivity extends MenuActivityBase
{
    private MessageNews currentMessageNews;
    private Button butOk;
    private TextView twTitle;
    private TextView twContent;
    private TextView twDate;

    public ReadNewsMessageActivity()
    {
        // The item is taken from the shared context at construction, before onCreate, so it must
        // be set there before this activity is started; it is null when Android recreates this
        // screen in a new process, and onCreate then starts the app anew.
        currentMessageNews = SmartTaxiContext.NewsMessageForConfirmation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_read_messagenews_order);
        if (currentMessageNews == null) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }

        butOk = (Button)findViewById(R.id.confirm_but_ok);
        butOk.setTypeface(SmartTaxiContext.fontRegular);
        butOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // A null current order means no trip is in progress, so the list of orders is
                // shown; any other value opens the meter.
                Intent intent = (SmartTaxiContext.getTaxi().CurrentOrder == null) ?
                        new Intent(ReadNewsMessageActivity.this, OrdersListActivity.class) :
                        new Intent(ReadNewsMessageActivity.this, MeterActivity.class);
                startActivity(intent);
                finish();
            }
        });

        twTitle = (TextView)findViewById(R.id.read_tw_title);
        twTitle.setTypeface(SmartTaxiContext.fontLight);
        twContent = (TextView)findViewById(R.id.read_tw_content);
        twContent.setTypeface(SmartTaxiContext.fontRegular);
        twContent.setText(currentMessageNews.Content);

        twDate = (TextView)findViewById(R.id.read_tw_date);
        twDate.setTypeface(SmartTaxiContext.fontLight);

        // Messages show the author and full creation date-time as the heading, while news items
        // show their title and creation date only.
        if (currentMessageNews.isMessage()) {
            twTitle.setText(currentMessageNews.AuthorName);
            twDate.setText(currentMessageNews.CreatedDateTime);
        }
        else {
            twTitle.setText(currentMessageNews.Title);
            twDate.setText(currentMessageNews.CreatedDate);
        }
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    /**
     * Routes the same way as the OK button, so the back key cannot return to whatever screen was
     * below this one.
     */
    private void closeActivity()
    {
        boolean isMeter = SmartTaxiContext.getTaxi().CurrentOrder != null;
        Intent intent =
                isMeter
                        ? new Intent(ReadNewsMessageActivity.this, MeterActivity.class)
                        : new Intent(ReadNewsMessageActivity.this, OrdersListActivity.class);

        startActivity(intent);
        finish();
    }
}
