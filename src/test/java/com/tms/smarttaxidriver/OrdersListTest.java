/*
 * Walks the order list through its main states. The filter explanation dialog shows on the first
 * visit and is dismissed with its do-not-show-again box ticked. The list then holds two unread
 * news items followed by four orders, with the other company's order coloured apart. The no-orders
 * text appears once every order is cancelled and the news is withdrawn. A scroll position must
 * survive the periodic refreshes. The dialog check after leaving and returning depends on
 * ShadowDialog still reporting the same dialog object.
 */
package com.tms.smarttaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class OrdersListTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void newsThenOrdersOwnAndOtherCompanysApartAndWithNoneTheNoOrdersText() throws Exception {
        run = new AppRun();
        DispatchServer dispatch = run.stands.dispatch;
        dispatch.driver("driver1").settings.put("alivefree", "1");
        run.signInToMap("1DRV101");
        run.click(R.id.btn_main_menu_back);
        run.waitFor(OrdersListActivity.class, 10000);

        Dialog explanation = ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        ((CheckBox) explanation.findViewById(R.id.dialog_orders_list_filter_cbx_do_not_show_again)).setChecked(true);
        explanation.findViewById(R.id.dialog_orders_list_filter_btn_ok).performClick();
        assertFalse(explanation.isShowing());

        // Six rows are the two news items plus orders 501, 502, 503 and 701.
        run.until(() -> run.rows(R.id.ordersList).size() == 6, 20000);
        List<View> rows = run.rows(R.id.ordersList);
        // unread news first, then the orders as the server lists them
        assertEquals("НОВЫЙ ТАРИФ\n", text(rows.get(0), R.id.news_tw_title));
        assertEquals("ТЕХОСМОТР\n", text(rows.get(1), R.id.news_tw_title));
        int[] ids = {501, 502, 503, 701};
        for (int i = 0; i < ids.length; i++)
            assertEquals(ids[i], ((OrderAdapter.ViewHolder) rows.get(i + 2).getTag()).order.OrderId);
        assertEquals("Такси Один", text(rows.get(2), R.id.order_list_firm));
        // Row 2 holds order 501 of company 1 and has the normal background; row 5 holds order 701
        // of company 2 and has the sync background.
        assertEquals(run.app.getColor(R.color.order_background), background(rows.get(2)));
        assertEquals("Такси Два", text(rows.get(5), R.id.order_list_firm));
        assertEquals(run.app.getColor(R.color.order_sync_background), background(rows.get(5)));

        for (int id : ids)
            dispatch.cancelOrder(id / 100 == 7 ? 2 : 1, id);
        dispatch.withdrawNews(1);
        dispatch.withdrawNews(2);
        run.until(() -> run.current.findViewById(R.id.orders_tw_no_orders).getVisibility() == View.VISIBLE, 20000);
        assertEquals(run.app.getString(R.string.all_orders_have_processed), run.text(R.id.orders_tw_no_orders));

        // the explanation stays away once its box was ticked
        run.current.onBackPressed();
        run.waitFor(MapActivity.class, 10000);
        run.click(R.id.btn_main_menu_back);
        run.waitFor(OrdersListActivity.class, 10000);
        // The same dialog object means no new explanation was created on the second visit.
        assertSame(explanation, ShadowDialog.getLatestDialog());

        // a list scrolled down stays where the driver left it across the refreshes
        for (int i = 1; i <= 16; i++)
            dispatch.addOrder("company=1|category=1|address=ул. Новая " + i + "|lat=42.87|lng=74.61");
        // Sixteen rows are only the newly added orders, because all news and the earlier orders
        // are gone.
        run.until(() -> run.rows(R.id.ordersList).size() == 16, 20000);
        ListView list = run.current.findViewById(R.id.ordersList);
        list.setSelection(4);
        run.loop(0);
        assertEquals(4, list.getFirstVisiblePosition());
        // Thirty seconds spans several of the list's ten-second refreshes, and the first visible
        // row must still be 4 afterwards.
        run.pass(Duration.ofSeconds(30));
        assertEquals(4, list.getFirstVisiblePosition());
    }

    /**
     * Reads the text of a TextView inside a row; an id missing from the row makes this throw.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Assumes the row background is a ColorDrawable; any other drawable makes the cast throw.
     */
    private static int background(View row) {
        return ((ColorDrawable) row.getBackground()).getColor();
    }
}
