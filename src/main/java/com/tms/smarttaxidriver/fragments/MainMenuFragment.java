/*
 * Builds the main menu, which has exit, order list, take-order-from-street and alert buttons.
 * onCreateView inflates the layout, and init wires the buttons, labels the order-list button from
 * the taxi's distance filter and disables buttons while an order is active. Exit needs both no
 * current and no next order, and then a confirmation. The order-list button opens the screen that
 * fits the current order state and finishes the host. A long press on it picks the distance
 * filter. The host can change button groups through the public setters, where true enables.
 */
package com.tms.smarttaxidriver.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.tms.smarttaxidriver.AlertButtonHandle;
import com.tms.smarttaxidriver.MeterActivity;
import com.tms.smarttaxidriver.OrdersListActivity;
import com.tms.smarttaxidriver.R;
import com.tms.smarttaxidriver.WaitingActivity;
import com.tms.smarttaxidriver.controllers.TaxiController;
import com.tms.smarttaxidriver.data.OrderState;
import com.tms.smarttaxidriver.tasks.TakeOrderFromStreetTask;
import com.tms.smarttaxidriver.utils.FontManager;
import com.tms.smarttaxidriver.utils.Helper;
import com.tms.smarttaxidriver.utils.Logger;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

public class MainMenuFragment extends Fragment
{
    private View currentView;
    private Button btnExit;
    private Button btnOrderFromStreet;
    private Button btnOrderList;
    private Button btnAlert;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        // init must follow inflation, since every button is looked up inside currentView.
        currentView = inflater.inflate(R.layout.fragment_main_menu,
                container, false);
        init();
        return currentView;
    }

    private void init()
    {
        btnExit = currentView.findViewById(R.id.btn_main_menu_exit);
        btnExit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) { tryToExit(); } });
        FontManager.markAsIconContainer(btnExit);

        btnOrderList = currentView.findViewById(R.id.btn_main_menu_back);
        btnOrderList.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) { showOrders(); } });
        // Returning true consumes the long press, so the normal click that opens the orders does
        // not also fire.
        btnOrderList.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                showOrdersMenu();
                return true;
            }
        });

        FontManager.markAsIconContainer(btnOrderList);

        // Must come after btnOrderList is assigned above, because it sets that button's text.
        setOrderListIcon();

        btnOrderFromStreet = currentView.findViewById(R.id.btn_main_menu_from_street);
        btnOrderFromStreet.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) { takeOrderFromStreet(); } });
        FontManager.markAsIconContainer(btnOrderFromStreet);

        btnAlert = currentView.findViewById(R.id.btn_main_menu_alert);
        FontManager.markAsIconContainer(btnAlert);
        btnAlert.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // A new AlertButtonHandle is built on every tap, bound to the current host
                // activity.
                AlertButtonHandle handle = new AlertButtonHandle(getActivity());
                handle.handleAlert();
            } });

        setButtonsBlock();
    }


    //Set button icon that determine, what show by Clicking on the button
    private void setOrderListIcon()
    {
        try
        {
            // For example, a distance of 2 gives "2 " followed by the list icon; 0 or -1 gives the
            // icon alone.
            int max = SmartTaxiContext.getTaxi().getDistanceForShowOrders();
            String maxStr = (max > 0 ? max + " " : "") + getString(R.string.fa_list);
            btnOrderList.setText(maxStr);
        }
        catch (Exception e) {
            // Any failure here shows a generic error toast instead of being logged, and the button
            // keeps its previous text.
            Toast.makeText(getActivity(), "Ошибка", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shared by both buttons of the street-order dialog; only the positive button starts a
     * TakeOrderFromStreetTask bound to the current activity.
     */
    DialogInterface.OnClickListener takeOrderFromStreetClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    /*Start new task*/

                    new TakeOrderFromStreetTask(getActivity()).execute();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    //Final closing of application
    private void tryToExit()
    {
        // Exit is offered only when there is neither a current nor a next order; otherwise just
        // the active-order toast is shown.
        if (SmartTaxiContext.getTaxi().CurrentOrder == null && SmartTaxiContext.getTaxi().getNextOrder() == null) {
            // set dialog message
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:

                            //Clear message icons
                            Helper helper = Helper.getInstance();
                            // Notifications and the status-bar icon are cleared before exitFromApp
                            // is called on the shared taxi controller.
                            helper.clearNotifications(getActivity());

                            //clear icon on status bar
                            helper.clearIconFromStatusBar();

                            //Call exit
                            TaxiController taxi = SmartTaxiContext.getTaxi();
                            taxi.exitFromApp();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.msg_exit_from_app)
                    .setPositiveButton(R.string.txt_but_yes, dialogClickListener)
                    .setNegativeButton(R.string.txt_but_no, dialogClickListener)
                    .create();

            try {
                // show must come before findViewById, because the dialog's message view exists
                // only once the dialog has been shown. Errors while centring the text or setting
                // its font are ignored, which leaves the dialog with its default styling.
                dialog.show();
                TextView message = dialog.findViewById(android.R.id.message);
                message.setGravity(Gravity.CENTER);
                message.setTypeface(SmartTaxiContext.fontLight);
            } catch (Exception e) {}
        }
        else
            Toast.makeText(getActivity(), R.string.msg_have_active_order, Toast.LENGTH_LONG).show();
    }


    private void takeOrderFromStreet(){
        // Confirmation only: the task starts solely from the positive button, through
        // takeOrderFromStreetClickListener.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.msg_take_order_fromstreet)
                .setPositiveButton(R.string.txt_but_yes, takeOrderFromStreetClickListener)
                .setNegativeButton(R.string.txt_but_no, takeOrderFromStreetClickListener)
                .show();
    }



    //Showing order list and depending of status, another activity will be opened
    private void showOrders() {
        try {
            TaxiController taxi = SmartTaxiContext.getTaxi();

            // The order list is the default target and stays so when there is no current order.
            Intent startApp = new Intent(getContext(), OrdersListActivity.class);

            if (taxi.CurrentOrder != null) {

                // With a current order, a stopped taxi takes precedence and opens WaitingActivity.
                // Otherwise DrivingClientOnBoard opens MeterActivity, and any other state opens
                // the activity class given by Helper.getMapActivity().
                if (taxi.isTaxiStopped()) startApp = new Intent(getActivity(), WaitingActivity.class);
                else if (taxi.TaxiState == OrderState.DrivingClientOnBoard)
                    startApp = new Intent(this.getContext(), MeterActivity.class);
                else startApp = new Intent(getContext(), Helper.getMapActivity());
            }

            startActivity(startApp);
            // The host is finished after the new screen starts, so Back does not return to it.
            getActivity().finish();
        } catch (Exception e) {
            Logger.Write(e.toString());
        }

    }


    //Show list of orders settings
    private void showOrdersMenu()
    {
        try {
            PopupMenu popupMenu = new PopupMenu(getActivity(), btnOrderList);
            popupMenu.getMenuInflater().inflate(R.menu.menu_orders_list_settings, popupMenu.getMenu());

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    // The three menu items map to 1, 2 and 3 km. Any other item gives -1, which
                    // setOrderListIcon shows as the icon with no number.
                    int distance;
                    switch(item.getItemId())
                    {
                        case R.id.order_list_settings_1km: distance = 1; break;
                        case R.id.order_list_settings_2km: distance = 2; break;
                        case R.id.order_list_settings_3km: distance = 3; break;
                        default: distance = -1;
                    }
                    SmartTaxiContext.getTaxi().setDistanceForShowOrders(distance);
                    // The label is refreshed at once so it matches the new distance setting.
                    setOrderListIcon();
                    return true;
                }
            });
            popupMenu.show();
        }
        catch (Exception e) {
            Logger.Write("showOrdersMenu. Ex: {0}", e.getMessage());
        }
    }

    //Enable/disable all buttons
    public void setAllButtonsBlock(boolean enabled){
        // true enables and false disables all four buttons.
        btnExit.setEnabled(enabled);
        btnOrderFromStreet.setEnabled(enabled);
        btnOrderList.setEnabled(enabled);
        btnAlert.setEnabled(enabled);
    }

    /**
     * Touches only exit and take-from-street; the order list and alert buttons keep their state.
     */
    public void setTwoButtonsBlock(boolean enabled){
        btnExit.setEnabled(enabled);
        btnOrderFromStreet.setEnabled(enabled);
    }

    /**
     * Same as above plus the order list; the alert button is never changed here.
     */
    public void setThreeButtonsBlock(boolean enabled){
        btnExit.setEnabled(enabled);
        btnOrderFromStreet.setEnabled(enabled);
        btnOrderList.setEnabled(enabled);
    }

    private void setButtonsBlock() {
        try {
            // Nothing changes without a current order. With one, a non-empty simple class name
            // disables exit and take-from-street. getSimpleName is empty only for an anonymous
            // class, and in that case the order list is disabled as well.
            if (SmartTaxiContext.getTaxi().CurrentOrder != null) {

                String activityName = getActivity().getClass().getSimpleName();
                if (activityName != null && !activityName.isEmpty())
                    setTwoButtonsBlock(false);
                else
                    setThreeButtonsBlock(false);
            }
        }
        catch (Exception e) {
            Logger.Write(e.toString());
        }
    }
}
