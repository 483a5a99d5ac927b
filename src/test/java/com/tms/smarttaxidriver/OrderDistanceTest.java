package com.tms.smarttaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OrderDistanceTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void nearOrdersShowTheRoutedDistanceInBold() throws Exception {
        run = new AppRun();
        run.stands.dispatch.driver("driver1").settings.put("marknear", "0.3");
        run.signInToMap("1DRV101");
        run.fix(42.8740, 74.6050);
        run.click(R.id.btn_main_menu_back);
        OrdersListActivity list = run.waitFor(OrdersListActivity.class, 10000);
        ListView rows = list.findViewById(R.id.ordersList);
        // пр. Чуй 150 is 0.20 km away by the road service, within the 0.3 km mark; ул. Киевская 95,
        // 0.53 km off, is beyond it and keeps its straight-line estimate
        run.until(() -> line(rows, "ЧУЙ").equals(String.format("%.2f км - Центр р-н", 0.20)), 20000);
        assertTrue(bold(rows, "ЧУЙ"));
        assertEquals(String.format("~%.2f км - Центр р-н", 0.53), line(rows, "КИЕВСКАЯ"));
        assertFalse(bold(rows, "КИЕВСКАЯ"));

        // the list's next refresh shows the kept routed distance
        run.pass(Duration.ofSeconds(10));
        assertEquals(String.format("%.2f км - Центр р-н", 0.20), line(rows, "ЧУЙ"));
        assertTrue(bold(rows, "ЧУЙ"));
    }

    /** The distance line of the order's row, or "" while the row isn't shown. */
    private static String line(ListView rows, String address) {
        TextView row = row(rows, address);
        return row == null ? "" : row.getText().toString().split("\n")[1];
    }

    private static boolean bold(ListView rows, String address) {
        return (row(rows, address).getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    private static TextView row(ListView rows, String address) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.order_list_text);
            if (text != null && text.getText().toString().contains(address))
                return text;
        }
        return null;
    }
}
