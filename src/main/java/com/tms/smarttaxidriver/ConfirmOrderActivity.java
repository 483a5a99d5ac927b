/*
 * Shows the order held in SmartTaxiContext.OrderForConfirmation: its description, remarks,
 * category, and either the tariff or the fixed price. The driver can take it through TakeOrderTask
 * or back out. The same static order is rechecked when the screen opens and whenever the
 * controller reports new, cancelled or removed orders. If the order no longer exists or lies
 * beyond the allowed radius, a toast is shown and the driver goes to MeterActivity when already on
 * an order, otherwise to OrdersListActivity. The orders listener is registered in initButtons and
 * removed in onDestroy.
 */
package com.tms.smarttaxidriver;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tms.smarttaxidriver.controllers.OrdersListener;
import com.tms.smarttaxidriver.controllers.TaxiController;
import com.tms.smarttaxidriver.data.OrderCalculationType;
import com.tms.smarttaxidriver.data.OrderInfo;
import com.tms.smarttaxidriver.tasks.TakeOrderTask;
import com.tms.smarttaxidriver.utils.GlobalSettings;
import com.tms.smarttaxidriver.utils.Helper;
import com.tms.smarttaxidriver.utils.Logger;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

import java.text.DecimalFormat;
import java.util.Locale;

public class ConfirmOrderActivity extends MenuActivityBase {
    private Button butCancel;
    private Button butOk;
    private TextView twAddress;
    private TextView twRemark;
    private TextView twCat;
    private TextView twTariff;
    private TextView twFixedPrice;
    private RelativeLayout rlFixedPriceLayout;
    /**
     * One Runnable is reused by every listener callback, so each recheck runs through
     * runOnUiThread.
     */
    private Runnable updateOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_confirm_order);

        final TaxiController taxi = SmartTaxiContext.getTaxi();

        butCancel = (Button) findViewById(R.id.confirm_but_cancel);
        butCancel.setTypeface(SmartTaxiContext.fontRegular);

        butOk = (Button) findViewById(R.id.confirm_but_ok);
        butOk.setTypeface(SmartTaxiContext.fontRegular);

        butCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The orders list is opened only when there is no current order; with an active
                // order the activity just finishes.
                if (taxi.CurrentOrder == null) {
                    Intent intent = new Intent(ConfirmOrderActivity.this,
                            OrdersListActivity.class);
                    startActivity(intent);
                }

                finish();
            }

        });

        butOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The launching Intent must carry extras, because getExtras() is dereferenced
                // directly; a missing nextorder key reads as false.
                boolean isNextOrder = getIntent().getExtras().getBoolean(GlobalSettings.NextOrderKey);
                TakeOrderTask task = new TakeOrderTask(ConfirmOrderActivity.this, SmartTaxiContext.OrderForConfirmation, isNextOrder);
                task.execute();
            }
        });

        rlFixedPriceLayout = findViewById(R.id.confirm_rl_fixedprice_layout);
        // Hidden by default and made visible only for FixedPrice orders.
        rlFixedPriceLayout.setVisibility(View.GONE);
        twFixedPrice = findViewById(R.id.confirm_tw_fixedprice);


        twAddress = (TextView) findViewById(R.id.confirm_tw_address);
        twAddress.setTypeface(SmartTaxiContext.fontLight);

        String orderDesc;

        // For approximate-length orders the stored LengthToOrder is passed into the description;
        // otherwise the helper's other overload is used.
        if (SmartTaxiContext.OrderForConfirmation.IsApproximateLength)
            orderDesc = Helper.getInstance().getOrderDesc(SmartTaxiContext.OrderForConfirmation, SmartTaxiContext.OrderForConfirmation.LengthToOrder, false, false);
        else
            orderDesc = Helper.getInstance().getOrderDesc(SmartTaxiContext.OrderForConfirmation, false, false);

        twAddress.setText(orderDesc);

        twRemark = (TextView) findViewById(R.id.confirm_tw_remark);
        twRemark.setTypeface(SmartTaxiContext.fontLight);

        // TextUtils.isEmpty also covers null, and in that case the remark and its label are hidden
        // together.
        if (TextUtils.isEmpty(SmartTaxiContext.OrderForConfirmation.Remarks)) {
            twRemark.setVisibility(View.GONE);
            findViewById(R.id.confirm_remark_txt).setVisibility(View.GONE);
        } else {
            twRemark.setText(SmartTaxiContext.OrderForConfirmation.Remarks);
            twRemark.setVisibility(View.VISIBLE);
            findViewById(R.id.confirm_remark_txt).setVisibility(View.VISIBLE);
        }

        OrderInfo orderInfo = SmartTaxiContext.OrderForConfirmation;

        // DecimalFormat("#") prints whole numbers; for example, an InitialCost of 12.6 becomes
        // "13". Other calculation types show neither a tariff nor a fixed price.
        if (orderInfo.getCalculationType() == OrderCalculationType.SyncTariff) {
            DecimalFormat dfrm = new DecimalFormat(GlobalSettings.DecimalMask);
            String initialCost = dfrm.format(orderInfo.InitialCost);
            String nextCost = dfrm.format(orderInfo.NextKmCost);
            twTariff = (TextView) findViewById(R.id.confirm_tw_tariff);
            twTariff.setTypeface(SmartTaxiContext.fontLight);
            String tariff = String.format(Locale.ENGLISH, getString(R.string.another_tariff_description), initialCost, nextCost);

            twTariff.setText(tariff);
        } else if (orderInfo.getCalculationType() == OrderCalculationType.FixedPrice) {
            DecimalFormat dfrm = new DecimalFormat(GlobalSettings.DecimalMask);
            String fixedPrice = dfrm.format(orderInfo.FixedPrice);
            // For example, FixedPrice 150.0 with currency "eur" shows "150 EUR ".
            twFixedPrice.setText(fixedPrice + " " + taxi.NationalCurrency.toUpperCase() + " ");
            rlFixedPriceLayout.setVisibility(View.VISIBLE);
        }

        twCat = (TextView) findViewById(R.id.confirm_tw_cat);
        twCat.setTypeface(SmartTaxiContext.fontLight);
        twCat.setText(SmartTaxiContext.OrderForConfirmation.CategoryName);


        TextView twAddressLabel = (TextView) findViewById(R.id.confirm_address_txt);
        twAddressLabel.setTypeface(SmartTaxiContext.fontRegular);

        TextView twRemarkLabel = (TextView) findViewById(R.id.confirm_remark_txt);
        twRemarkLabel.setTypeface(SmartTaxiContext.fontRegular);

        initButtons();
    }


    private void initButtons() {

        updateOrder = new Runnable() {

            @Override
            public void run() {
                checkOrder();
            }
        };

        // Called from onCreate, which is already on the UI thread, so the order is checked once
        // before the listener is registered.
        runOnUiThread(updateOrder);

        SmartTaxiContext.getTaxi().addOrdersListener(ordersListener);
    }

    OrdersListener ordersListener = new OrdersListener() {

        @Override
        public void OrderWasSetFromOperator() {

        }

        @Override
        public void NewOrdersAvailable() {
            runOnUiThread(updateOrder);
        }

        @Override
        public void OrderWasCancelledFromOperator() {
            runOnUiThread(updateOrder);
        }

        @Override
        public void SomeOrdersWereRemoved() {
            runOnUiThread(updateOrder);
        }
    };

    @Override
    public void onBackPressed() {
        closeActivity();
    }


    /**
     * An order that the controller no longer lists triggers the "already being processed" toast;
     * otherwise the radius is checked. Exceptions are logged, and a failure in logging is also
     * swallowed.
     */
    private void checkOrder() {
        try {
            OrderInfo confirmedOrder = SmartTaxiContext.OrderForConfirmation;
            boolean hasAlreadyActiveOrder = SmartTaxiContext.getTaxi().CurrentOrder != null;

            if (!SmartTaxiContext.getTaxi().isOrderExists(confirmedOrder.Identifier(), true)) {
                ShowPrevActivityAndToast(R.string.confirm_order_order_has_already_been_processing_msg, hasAlreadyActiveOrder);
            } else {
                checkOrderRadius(confirmedOrder, hasAlreadyActiveOrder);
            }
        } catch (Exception ex) {
            try {
                Logger.Write(ex.toString());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Skipped when the controller disables radius checks or the order has no coordinates. The
     * distance is compared with NextOrderRadius while an order is active, otherwise with
     * CurrentOrderRadius. For example, with CurrentOrderRadius 3 and a length of 4.2, the toast
     * shows and the orders list opens.
     */
    private void checkOrderRadius(OrderInfo confirmedOrder, boolean hasAlreadyActiveOrder) {
        try {
            TaxiController taxi = SmartTaxiContext.getTaxi();
            if (!taxi.IsUseRadiusCheck || !confirmedOrder.hasCoordinates()) {
                return;
            }
            double orderLength = confirmedOrder.IsApproximateLength
                    ? confirmedOrder.LengthToOrder
                    : Helper.getInstance().getDistanceToOrder(confirmedOrder);
            if (hasAlreadyActiveOrder) {
                if (orderLength > taxi.NextOrderRadius) {
                    ShowPrevActivityAndToast(R.string.confirm_order_choice_order_more_near_msg, true);
                }
            } else {
                if (orderLength > taxi.CurrentOrderRadius) {
                    ShowPrevActivityAndToast(R.string.confirm_order_choice_order_more_near_msg, false);
                }
            }
        } catch (Exception ex) {
            Logger.Write(ex.toString());
        }
    }

    /**
     * Resolves the string resource and delegates to the String overload.
     */
    private void ShowPrevActivityAndToast(Integer msgId, boolean hasAlreadyActiveOrder) {
        ShowPrevActivityAndToast(getString(msgId), hasAlreadyActiveOrder);
    }

    private void ShowPrevActivityAndToast(String msgToShow, boolean hasAlreadyActiveOrder) {
        Toast.makeText(this, msgToShow, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(this, hasAlreadyActiveOrder ? MeterActivity.class : OrdersListActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        SmartTaxiContext.getTaxi().removeListener(ordersListener);
        super.onDestroy();
    }

    /**
     * Unlike the cancel button, this always starts a screen: the meter while an order is active,
     * otherwise the orders list.
     */
    private void closeActivity() {
        boolean hasActiveOrder = SmartTaxiContext.getTaxi().CurrentOrder != null;
        Intent intent = new Intent(this, hasActiveOrder ? MeterActivity.class : OrdersListActivity.class);
        startActivity(intent);
        finish();
    }
}
