/*
 * Lets the driver pick a car delivery time from the variants held by the shared taxi object.
 * onCreate builds one radio button per variant, and a tap stores the chosen value on the taxi and
 * opens the map screen, finishing this one.
 */
package com.tms.smarttaxidriver;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.tms.smarttaxidriver.utils.Helper;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

public class SetupTimeDeliveryOfCarActivity extends MenuActivityBase implements View.OnClickListener
{
    private RadioGroup variants;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_time_delivery_of_car);

        fillVariants();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Disables the main menu buttons and the status/help button while this screen is visible.
        setBlockThreeMainMenuButtons(false);
        setBlockChangeStatusHelpMenuButton(false);
    }

    private void fillVariants()
    {
        try {
            variants = (RadioGroup) findViewById(R.id.setup_time_delivery_of_car_variants);

            // Without the group in the layout there is nothing to fill, so the screen stays empty.
            if (variants == null)
                return;

            variants.removeAllViews();

            RadioGroup.LayoutParams rprms =
                    new RadioGroup.LayoutParams(
                            RadioGroup.LayoutParams.WRAP_CONTENT,
                            RadioGroup.LayoutParams.WRAP_CONTENT);

            // One layout-params object is shared by every button, so all get the same margins,
            // including the 50-pixel bottom gap.
            rprms.setMargins(5, 0, 5, 50);

            for(String variant : SmartTaxiContext.getTaxi().TimeDeliveryOfCarVariants)
            {
                RadioButton newRadioButton = new RadioButton(this);

                String text = String.format(getString(R.string.activity_setup_time_delivery_of_car_item_text), variant);
                newRadioButton.setText(text);
                // The raw variant string is stored as the tag because onClick parses it back into
                // the number sent to the taxi.
                newRadioButton.setTag(variant);
                newRadioButton.setTextSize(24);
                newRadioButton.setLayoutParams(rprms);

                variants.addView(newRadioButton);
                newRadioButton.setOnClickListener(this);
            }
        }
        catch (Exception ex){}
    }

    @Override
    public void onClick(View view)
    {
        try {
            RadioButton rButton = (RadioButton)view;

            // A tag of "15" gives 15; a non-numeric tag throws, the exception is swallowed, and
            // the screen stays open with nothing stored.
            int timeDeliveryOfCar = Integer.parseInt(rButton.getTag().toString());
            SmartTaxiContext.getTaxi().setupTimeDeliveryOfCar(timeDeliveryOfCar);

            Intent intent = new Intent(this, Helper.getMapActivity());
            startActivity(intent);
            finish();
        }
        catch (Exception ex){}
    }
}
