/*
 * One long test covers the periodic alive poll of a signed-in driver. Position reports and new
 * orders travel through the poll, and a chat message sent while the dispatch stand is down waits
 * until the poll finds the server again. The steps depend on their order: the map must be reached
 * before positions are sent, the list must be open before the order is added, and the chat must be
 * open before the stand is stopped. shows() scans the orders list adapter for one order id.
 */
package com.tms.smarttaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.tms.smarttaxidriver.data.OrderInfo;
import com.tms.smarttaxidriver.providers.InetProvider;
import com.tms.smarttaxidriver.utils.GlobalSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class SessionUpkeepTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void theAlivePollKeepsItsPeriodAndBringsNewOrdersAndASendThatFailedIsQueuedTillTheServerIsBack() throws Exception {
        run = new AppRun();
        DispatchServer dispatch = run.stands.dispatch;
        // An alive period of one second for a free driver keeps each poll well inside the waits
        // below.
        dispatch.driver("driver1").settings.put("alivefree", "1");
        // the manual was read on an earlier start: start-up goes straight to the map
        run.prefs.edit().putString(GlobalSettings.DriverManualVersionKeyName, dispatch.manualVersion()).commit();
        run.startWithToken("1DRV101");
        run.waitFor(MapActivity.class, 30000);

        // each fix reaches the server with the next alive, one second (the login's period) later
        for (double lat : new double[] {42.87, 42.88}) {
            run.fix(lat, 74.61);
            // Each latitude is awaited on the stand before the next is sent, so the two reports
            // are confirmed one at a time.
            run.until(() -> dispatch.driver("driver1").lat == lat, 5000);
        }

        run.click(R.id.btn_main_menu_back);
        ListView list = run.waitFor(OrdersListActivity.class, 10000).findViewById(R.id.ordersList);
        // The order is described to the stand as pipe-separated key=value fields; only its id is
        // kept, to find its row.
        int id = dispatch.addOrder("company=1|category=1|address=ул. Новая 1|lat=42.87|lng=74.61").id;
        run.until(() -> shows(list, id), 10000);

        run.click(R.id.btn_helper_menu_messages);
        run.waitFor(PrivateMessagesActivity.class, 10000);
        ((EditText) run.current.findViewById(R.id.messageEdit)).setText("Еду на заправку");
        // The port is kept so that the stand can be restarted on the same port the app connects to
        // after sign-in.
        int port = dispatch.port();
        dispatch.stop();
        run.click(R.id.chatSendButton);
        // the send's task has run (the app's tasks run one after another)
        AtomicBoolean tried = new AtomicBoolean();
        // The serial executor runs tasks in submission order, so this marker runs only after the
        // send task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> tried.set(true));
        run.until(tried::get, 10000);
        dispatch.start(port);
        // the next alive that gets through tells the app the network is back
        run.until(() -> InetProvider.getInstance().IsInetAvailable(), 10000);
        // Right after the network returns the message is still not on the server; it goes out only
        // once the send interval has passed.
        assertNull(dispatch.lastCommand("driver1", "prvmsgtosrv"));
        run.pass(Duration.ofSeconds(GlobalSettings.SendMessagesIntervalSeconds));
        run.until(() -> dispatch.lastCommand("driver1", "prvmsgtosrv") != null, 10000);
        // The first argument of the recorded command is the message text.
        assertEquals("Еду на заправку", dispatch.lastCommand("driver1", "prvmsgtosrv")[0]);

        // a message sent while the chat is still empty is listed
        ((EditText) run.current.findViewById(R.id.messageEdit)).setText("Заправился");
        run.click(R.id.chatSendButton);
        ListView chat = run.current.findViewById(R.id.messagesContainer);
        // The adapter stays null until the chat has content, so both the null and the count are
        // checked.
        run.until(() -> chat.getAdapter() != null && chat.getAdapter().getCount() == 1, 10000);
        assertEquals("Заправился", ((OrderInfo) chat.getAdapter().getItem(0)).NewsMessage.Content);
    }

    /**
     * Returns false while the list has no adapter; otherwise it casts every item to OrderInfo and
     * matches on OrderId.
     */
    private static boolean shows(ListView list, int orderId) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            if (((OrderInfo) adapter.getItem(i)).OrderId == orderId)
                return true;
        return false;
    }
}
