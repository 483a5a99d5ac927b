/*
 * Checks the order list's distance filter. A limit stored in preferences from an earlier run sets
 * the list button's label and hides orders beyond that limit. Picking a new limit from the
 * button's long-press popup relabels the button, stores the new value and shrinks the list.
 */
package com.tms.smarttaxidriver;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrdersDistanceFilterTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void theDistanceKeptFromTheLastRunAndTheOneChosenHideFartherOrders() throws Exception {
        run = new AppRun();
        // 2 km, chosen in an earlier run
        run.prefs.edit().putInt("showordersindistance", 2).putBoolean("showorderslistfilterexplanation", false).commit();
        run.signInToMap("1DRV101");
        String list = run.app.getString(R.string.fa_list);
        assertEquals("2 " + list, run.text(R.id.btn_main_menu_back));
        // 0.28, 0.73, 1.43 and 2.17 km from orders 501, 502, 503 and 701
        run.fix(42.8790, 74.6120);
        run.click(R.id.btn_main_menu_back);
        run.waitFor(OrdersListActivity.class, 10000);
        // With the 2 km limit, order 701 at 2.17 km is dropped, while 501, 502 and 503 stay in
        // that order.
        run.until(() -> orders().equals(Arrays.asList(501, 502, 503)), 20000);

        run.longClick(R.id.btn_main_menu_back);
        // The pick at 1 is expected to set a 1 km limit. That keeps only 501 at 0.28 km and 502 at
        // 0.73 km.
        run.pickFromPopup(1);
        assertEquals("1 " + list, run.text(R.id.btn_main_menu_back));
        assertEquals(1, run.prefs.getInt("showordersindistance", 0));
        run.until(() -> orders().equals(Arrays.asList(501, 502)), 10000);
    }

    /**
     * Collects order ids from each row's view holder in row order, skipping rows whose holder
     * carries no order.
     */
    private List<Integer> orders() {
        List<Integer> ids = new ArrayList<>();
        for (View row : run.rows(R.id.ordersList)) {
            OrderAdapter.ViewHolder holder = (OrderAdapter.ViewHolder) row.getTag();
            if (holder.order != null)
                ids.add(holder.order.OrderId);
        }
        return ids;
    }
}
