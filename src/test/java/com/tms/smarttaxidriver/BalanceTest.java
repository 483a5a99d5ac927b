/*
 * Signs in, then finishes two street orders against the stub dispatch server. It then opens the
 * balance screen and checks it against the stub's own driver and order records: the current
 * balance, one day row dated by the last finished order, and one entry per order with its
 * commission, reason and cost. Afterwards the dispatch stub is stopped, and opening the balance
 * again must end in the error toast.
 */
package com.tms.smarttaxidriver;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class BalanceTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void theBalanceAndTheFinishedOrdersOfTheDayAreShownAndAFailureSaidSo() throws Exception {
        run = new AppRun();
        DispatchServer.Driver driver = run.stands.dispatch.driver("driver1");
        // Set before sign-in, so the orders list reached in the loop opens without its filter
        // explanation.
        run.prefs.edit().putBoolean("showorderslistfilterexplanation", false).commit();
        run.signInToMap("1DRV101");
        // two orders from the street, finished at once
        List<DispatchServer.Order> finished = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            run.click(R.id.btn_main_menu_from_street);
            run.confirm();
            run.waitFor(MeterActivity.class, 20000);
            // Inserted at the front, so finished ends up newest first, the order in which the
            // day's entries are checked below.
            finished.add(0, driver.current);
            run.click(R.id.meter_but_finish);
            run.confirm();
            run.waitFor(OrderFinishActivity.class, 10000);
            // Waits until the stub has no current order, so the next round starts from a free
            // driver.
            run.until(() -> driver.current == null, 10000);
            run.click(R.id.btn_main_menu_back);
            run.waitFor(OrdersListActivity.class, 10000);
        }

        run.click(R.id.btn_helper_menu_balance);
        run.waitFor(BalanceActivity.class, 10000);
        // Both orders finish on the same day, so they group into a single day row.
        run.until(() -> run.rows(R.id.balance_history_listview).size() == 1, 20000);
        // Locale.ROOT keeps a dot as the decimal separator, so a balance of 12.5 reads "12.50
        // сом".
        assertEquals(String.format(Locale.ROOT, "%.2f сом", driver.balance), run.text(R.id.balance_currentBalance_text));
        View day = run.rows(R.id.balance_history_listview).get(0);
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date(finished.get(0).finishedAt)),
                ((TextView) day.findViewById(R.id.balance_report_item_date)).getText().toString());
        ViewGroup entries = day.findViewById(R.id.balance_report_item_details_for_date);
        assertEquals(2, entries.getChildCount());
        for (int i = 0; i < 2; i++) {
            DispatchServer.Order order = finished.get(i);
            View entry = entries.getChildAt(i);
            assertEquals(Math.round(order.commission) + " сом", text(entry, R.id.balance_report_item_details_sum));
            assertEquals("Комиссия за заказ " + order.id, text(entry, R.id.balance_report_item_details_reason));
            // finish[4] holds the cost as text, and rounding turns "152.6" into "153 сом".
            assertEquals(Math.round(Double.parseDouble(order.finish[4])) + " сом", text(entry, R.id.balance_report_item_details_order_Cost));
        }

        // With the dispatch stub stopped, the next balance request fails.
        run.stands.dispatch.stop();
        run.click(R.id.btn_helper_menu_balance);
        run.waitFor(BalanceActivity.class, 10000);
        // The failure only shows as a toast, so the test polls for it.
        run.until(() -> run.app.getString(R.string.balance_report_error).equals(run.toast()), 20000);
    }

    /**
     * Reads a TextView inside one entry row, because every row uses the same ids.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
