/*
 * Checks the delivery time choice after an order is assigned. The variants the server sets become
 * radio buttons, and the one picked reaches the stand. The map then counts that time down and,
 * once it has run out, counts the lateness in red.
 */
package com.tms.smarttaxidriver.trip;

import static org.junit.Assert.assertEquals;

import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tms.smarttaxidriver.AppRun;
import com.tms.smarttaxidriver.MapActivity;
import com.tms.smarttaxidriver.R;
import com.tms.smarttaxidriver.SetupTimeDeliveryOfCarActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeliveryTimeTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void theChosenDeliveryTimeReachesTheServerAndTheMapCountsItDown() throws Exception {
        run = new AppRun();
        run.stands.dispatch.driver("driver1").settings.put("alivefree", "1");
        // Two variants, 7 and 12 minutes, so two buttons.
        run.stands.dispatch.driver("driver1").settings.put("deliveryvariants", "7,12");
        run.signInToMap("1DRV101");
        run.assignOrder("driver1", 1, 501);
        run.waitFor(SetupTimeDeliveryOfCarActivity.class, 10000);

        RadioGroup variants = run.current.findViewById(R.id.setup_time_delivery_of_car_variants);
        assertEquals(2, variants.getChildCount());
        assertEquals("Буду через 7 мин", ((RadioButton) variants.getChildAt(0)).getText().toString());
        // Picking the second button sends 12 minutes.
        variants.getChildAt(1).performClick();
        run.waitFor(MapActivity.class, 10000);
        run.until(() -> run.stands.dispatch.order(1, 501).deliveryMinutes == 12, 10000);

        // 60.5 s is one whole minute gone, so 12 − 1 shows as 11:00; the half second moves the
        // clock just past the minute boundary.
        run.pass(Duration.ofMillis(60500));
        assertEquals("11:00", run.text(R.id.map_tw_waiting));
        // This brings the total to 13 minutes and half a second, one whole minute past the 12
        // chosen.
        run.pass(Duration.ofMinutes(12));
        // twelve minutes on, one minute late, shown in red
        assertEquals("01:00", run.text(R.id.map_tw_waiting));
        assertEquals(run.current.getColor(R.color.red), ((TextView) run.current.findViewById(R.id.map_tw_waiting)).getCurrentTextColor());
    }
}
