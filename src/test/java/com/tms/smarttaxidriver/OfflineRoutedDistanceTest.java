/*
 * A Robolectric test that signs driver1 in with an offline-routing setting, installs offline data,
 * sets a fix and opens the order list. It then checks that the taxi's distance to order 501 comes
 * from street routing, not a straight line, and that the order's list row shows that distance. The
 * run field is created inside the test and stopped after it, so stop depends on the test having
 * assigned it first.
 */
package com.tms.smarttaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.tms.smarttaxidriver.data.OrderDistance;
import com.tms.smarttaxidriver.data.OrderIdentifier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OfflineRoutedDistanceTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void theOrdersRowShowsTheDistanceAlongTheStreetsFromOfflineRouting() throws Exception {
        run = new AppRun();
        run.stands.dispatch.driver("driver1").settings.put("offlinerouting", "bishkek");
        run.signInToMap("1DRV101");
        run.installOfflineData(false);
        // at Kievskaya / Erkindik; order 501 is 0.59 km away as the crow flies, 0.82 km along
        // Kievskaya east and Abdrakhmanova north
        run.fix(42.8740, 74.6040);
        run.click(R.id.btn_main_menu_back);
        run.waitFor(OrdersListActivity.class, 10000);

        OrderIdentifier order501 = new OrderIdentifier(1, 501);
        run.until(() -> run.taxi().getDistanceToOrder(order501) != null, 30000);
        OrderDistance distance = run.taxi().getDistanceToOrder(order501);
        // The expected 0.8225 km, within 0.005, is the street distance rather than the 0.59 km
        // straight line; the latitude check ties the result to the fix set above.
        assertEquals(0.8225, distance.Distance, 0.005);
        assertEquals(42.8740, distance.TaxiLocation.getLatitude(), 1e-9);
        // the list, refreshed every 10 s, shows it
        run.pass(Duration.ofSeconds(10));
        // The distance is formatted to two decimals, so 0.8225 appears as 0.82 followed by the km
        // unit string.
        assertTrue(row("КИЕВСКАЯ 95").contains(String.format("%.2f %s", distance.Distance, run.app.getString(R.string.distanse_km))));
    }

    /**
     * Returns the text of the first shown row that contains the address, or "" when none does, so
     * the caller's contains check fails instead of throwing.
     */
    private String row(String address) {
        ListView list = run.current.findViewById(R.id.ordersList);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.order_list_text);
            if (text != null && text.getText().toString().contains(address))
                return text.getText().toString();
        }
        return "";
    }
}
