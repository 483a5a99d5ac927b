/*
 * Builds the helper menu of icon buttons. They open the balance, status, hint and message screens,
 * toggle day or night mode, and step through new-order sounds. onCreateView inflates the layout
 * and init wires every button. init also registers a MessagesListProvider listener that opens the
 * messages screen on each new message, and onDestroy removes it. Every screen is started with
 * CLEAR_TASK and NEW_TASK, which replaces the current task. The status button is disabled while
 * the taxi has a current order, and the host can change button states through the public setters.
 */
package com.tms.smarttaxidriver.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.tms.smarttaxidriver.BalanceActivity;
import com.tms.smarttaxidriver.ManualActivity;
import com.tms.smarttaxidriver.PrivateMessagesActivity;
import com.tms.smarttaxidriver.R;
import com.tms.smarttaxidriver.StatusesActivity;
import com.tms.smarttaxidriver.data.SoundModel;
import com.tms.smarttaxidriver.providers.MessagesListListener;
import com.tms.smarttaxidriver.providers.MessagesListProvider;
import com.tms.smarttaxidriver.utils.FontManager;
import com.tms.smarttaxidriver.utils.GlobalSettings;
import com.tms.smarttaxidriver.utils.Logger;
import com.tms.smarttaxidriver.utils.NewOrderSoundHelper;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

public class HelperMenuFragment extends Fragment {

    private View currentView;
    private Button btnSetStatus;
    private Button btnCheckBalance;
    private Button btnViewMode;
    private Button btnNewOrderSound;
    private Button btnShowHint;
    private Button btnShowMessages;
    private Context context;
    private MessagesListListener messagesListListener;
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        // Inflation must come first, because init looks up every button inside currentView.
        currentView = inflater.inflate(R.layout.fragment_helper_menu,
                container, false);
        init();
        context = container.getContext();
        return currentView;
    }

    private void init()
    {
        btnCheckBalance = currentView.findViewById(R.id.btn_helper_menu_balance);
        FontManager.markAsIconContainer(btnCheckBalance);
        btnCheckBalance.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) { checkBalance(); } });

        btnSetStatus = currentView.findViewById(R.id.btn_helper_menu_status);
        FontManager.markAsIconContainer(btnSetStatus);
        btnSetStatus.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) { changeStatus(); } });

        btnViewMode = currentView.findViewById(R.id.btn_helper_menu_view);
        // Only night mode overrides the layout's button text here, with the moon icon;
        // changeViewMode keeps the icon in step after each toggle.
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES)
            btnViewMode.setText(R.string.fa_moon_o);
        FontManager.markAsIconContainer(btnViewMode);
        btnViewMode.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) { changeViewMode(); } });

        btnShowHint = currentView.findViewById(R.id.btn_helper_menu_hint);
        FontManager.markAsIconContainer(btnShowHint);
        btnShowHint.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) { showHint(); } });

        btnShowMessages = currentView.findViewById(R.id.btn_helper_menu_messages);
        FontManager.markAsIconContainer(btnShowMessages);
        btnShowMessages.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) { showMessages(); } });


        btnNewOrderSound = currentView.findViewById(R.id.btn_helper_menu_newordersound);
        FontManager.markAsIconContainer(btnNewOrderSound);
        // When no current sound is set, the button keeps the text from the layout.
        SoundModel sound = NewOrderSoundHelper.getCurrentSound();
        if (sound != null) btnNewOrderSound.setText(getString(sound.Icon));
        btnNewOrderSound.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) { setSoundForNewOrder(); } });


        //Open messages on a new message, unless they are already shown
        this.messagesListListener = new MessagesListListener() {
            @Override
            public void NewMessage() {
                try {
                    String activityName = getActivity().getClass().getSimpleName();
                    if (activityName != null && !activityName.isEmpty() && !activityName.equals("PrivateMessagesActivity")) {
                        showMessages();
                    }
                } catch (Exception e){}
            }
        };
        // Paired with removeListener in onDestroy; without that removal the provider would keep
        // calling into this fragment after it is gone.
        MessagesListProvider.getInstance().addListener(messagesListListener);


        //Check buttons permission
        setButtonsBlock();
    }

    //Show messages activity
    private void showMessages() {
        try {
            Intent intent = new Intent(getActivity(), PrivateMessagesActivity.class);
            // Passes the caller's simple class name under the "activityname" extra.
            intent.putExtra(GlobalSettings.ActivityNameKey, getActivity().getClass().getSimpleName());
            // CLEAR_TASK with NEW_TASK clears the existing task, so the host activity does not
            // stay on the back stack behind the new screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Logger.Write(e.toString());
        }
    }

    //Show hints activity
    private void showHint() {
        try {
            Intent intent = new Intent(getActivity(), ManualActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Logger.Write(e.toString());
        }
    }

    //Change night/day view mode
    private void changeViewMode()
    {
        try
        {
            // The shared flag is flipped first. The order then applies it app-wide, saves it,
            // updates the icon and restarts the screen, all from that one value.
            SmartTaxiContext.isNightMode = !SmartTaxiContext.isNightMode;
            AppCompatDelegate.setDefaultNightMode(SmartTaxiContext.isNightMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);

            //Save value to settings
            SharedPreferences.Editor editor = SmartTaxiContext.sharedPreferences.edit();
            // Stored under the key spelled "isnigthmode"; anything reading the setting must use
            // exactly that key.
            editor.putBoolean(GlobalSettings.IsNigthModeKey, SmartTaxiContext.isNightMode);
            // apply writes asynchronously, so the restart below does not wait for the disk write.
            editor.apply();

            //Update icon for the button
            if (SmartTaxiContext.isNightMode)
                btnViewMode.setText(R.string.fa_moon_o);
            else
                btnViewMode.setText(R.string.fa_sun_o);

            //Restart current activity
            Intent restartIntent = getActivity().getIntent();
            // Relaunching the host's own intent in a fresh task recreates the screen, so the new
            // day or night theme takes effect.
            restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(restartIntent); }
        catch (Exception e){
            Logger.Write(e.toString());
        }
    }

    //Change taxi driver status
    private void changeStatus()
    {
        try
        {
            //Check if client order still active
            if (SmartTaxiContext.getTaxi().CurrentOrder != null) {
                // A current order blocks status changes: the toast explains this and the status
                // screen is not opened.
                Toast.makeText(getActivity(), R.string.msg_have_active_order, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(getActivity(), StatusesActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        catch (Exception e)
        {
            Logger.Write(e.toString());
        }
    }

    //Show balance
    private void checkBalance()
    {
        try
        {
            Intent intent = new Intent(getActivity(), BalanceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        catch (Exception e)
        {
            Logger.Write( e.toString());
        }
    }


    //Switch to the next sound signalling an incoming order
    private void setSoundForNewOrder()
    {
        try {
            // NewOrderSoundHelper supplies the next sound. That sound is shown on the button,
            // stored as current and played at once, so each tap both selects and previews it.
            SoundModel soundModel = NewOrderSoundHelper.getNextSound();
            btnNewOrderSound.setText(getString(soundModel.Icon));
            NewOrderSoundHelper.setCurrentSound(soundModel.Id);
            NewOrderSoundHelper.playSound();
        }
        catch (Exception e) {
            Logger.Write(e.toString());
        }
    }


    @Override
    public void onDestroy()
    {
        try {
            // super.onDestroy runs first, inside the same try as the listener removal, so an
            // exception from super would skip the removal and only be logged.
            super.onDestroy();
            MessagesListProvider.getInstance().removeListener(this.messagesListListener);
        }
        catch (Exception e) {
            Logger.Write(e.toString());
        }
    }

    //Make change status button enable/disable
    public void setBlockChangesStatusButton(boolean enabled) {
        // The flag goes straight to setEnabled, so true enables the button and false disables it.
        btnSetStatus.setEnabled(enabled);
    }

    //Make all buttons enabled/disabled
    public void setBlockAllButtons(boolean enabled) {
        // As above, true enables and false disables all six buttons together.
        btnSetStatus.setEnabled(enabled);
        btnCheckBalance.setEnabled(enabled);
        btnNewOrderSound.setEnabled(enabled);
        btnShowHint.setEnabled(enabled);
        btnViewMode.setEnabled(enabled);
        btnShowMessages.setEnabled(enabled);
    }

    //Check active order. If there is an active order, the status cannot be changed
    private void setButtonsBlock() {
        try {
            // This only ever disables the status button; when there is no current order it leaves
            // the layout's enabled state untouched.
            if (SmartTaxiContext.getTaxi().CurrentOrder != null)
                setBlockChangesStatusButton(false);
        }
        catch (Exception e) {
            Logger.Write(e.toString());
        }
    }


}
