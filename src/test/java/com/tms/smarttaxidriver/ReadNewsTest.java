/*
 * Drives the app under Robolectric against an in-process dispatch stand to check two things: how a
 * news item is read from the orders list, and what the news screen does when it is started with no
 * news held in SmartTaxiContext. Each test builds its own AppRun in the field, and the @After
 * method stops it. A test must therefore assign the field before anything can fail.
 */
package com.tms.smarttaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.tms.smarttaxidriver.utils.SmartTaxiContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class ReadNewsTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void aNewsItemReadShowsItsTitleTextAndDateAndMovesDownTheListAsRead() throws Exception {
        run = new AppRun();
        // The returned message carries the stand's own timestamp, used below for the expected
        // date.
        DispatchServer.Message news = run.stands.dispatch.addNews("Ремонт дороги", "Проспект Мира закрыт до пятницы.");
        run.prefs.edit().putBoolean("showorderslistfilterexplanation", false).commit();
        run.signInToMap("1DRV101");
        run.click(R.id.btn_main_menu_back);
        run.waitFor(OrdersListActivity.class, 10000);
        // Waiting on the row count first keeps the row indexes used below stable while the list
        // fills from the stand.
        run.until(() -> run.rows(R.id.ordersList).size() == 7, 20000);
        // The list row shows the title upper-cased with a trailing newline; index 2 is where the
        // new, still unread item sits.
        assertEquals("РЕМОНТ ДОРОГИ\n", title(run.rows(R.id.ordersList).get(2)));

        run.clickRow(R.id.ordersList, 2);
        run.waitFor(ReadNewsMessageActivity.class, 10000);
        assertEquals("Ремонт дороги", run.text(R.id.read_tw_title));
        assertEquals("Проспект Мира закрыт до пятницы.", run.text(R.id.read_tw_content));
        // The expected date is the stand's timestamp formatted day-first with dots, in the test's
        // default locale and time zone.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date(news.time)), run.text(R.id.read_tw_date));

        run.click(R.id.confirm_but_ok);
        run.waitFor(OrdersListActivity.class, 10000);
        run.until(() -> run.rows(R.id.ordersList).size() == 7, 10000);
        List<View> rows = run.rows(R.id.ordersList);
        // Once read, the item has moved to the last of the seven rows and its icon takes the read
        // colour, while row 0 keeps the unread one.
        assertEquals("РЕМОНТ ДОРОГИ\n", title(rows.get(6)));
        assertEquals(run.app.getColor(R.color.news_read_bg), ((TextView) rows.get(6).findViewById(R.id.news_icon)).getCurrentTextColor());
        assertEquals(run.app.getColor(R.color.news_unread_bg), ((TextView) rows.get(0).findViewById(R.id.news_icon)).getCurrentTextColor());
    }

    @Test
    public void aNewsScreenRecreatedInANewProcessStartsTheAppAnew() throws Exception {
        run = new AppRun();
        // the news screen alone is recreated in a new process, where nothing the app kept is set
        SmartTaxiContext.NewsMessageForConfirmation = null;
        // The activity finishes during create, and the next assertion shows that the intent it
        // started is for the splash screen.
        assertTrue(Robolectric.buildActivity(ReadNewsMessageActivity.class).create().get().isFinishing());
        assertEquals(SplashActivity.class.getName(), run.takeAsked().getComponent().getClassName());
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.news_tw_title)).getText().toString();
    }
}
