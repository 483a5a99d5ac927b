/*
 * Tests the private chat. A message written before login appears in the chat, and an empty send
 * only shows a prompt toast. A typed message reaches the server flagged incoming, with the same id
 * as its chat row, and clears the input box. An operator message written later arrives through the
 * minute-long poll and plays the new-order ring.
 */
package com.tms.smarttaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.tms.smarttaxidriver.data.OrderInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.List;

import stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class PrivateMessagesTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    /** Waits for the app's minute-long message poll once, in real time. */
    @Test
    public void aSentMessageReachesTheServerAndTheOperatorsArrivesByThePollWithItsSound() throws Exception {
        run = new AppRun();
        DispatchServer dispatch = run.stands.dispatch;
        // read by the poll right after login
        dispatch.writeToDriver("driver1", "Добро пожаловать на линию");
        run.signInToMap("1DRV101");
        run.click(R.id.btn_helper_menu_messages);
        run.waitFor(PrivateMessagesActivity.class, 10000);
        run.until(() -> messages().size() == 1, 10000);
        assertEquals("Добро пожаловать на линию", messages().get(0).NewsMessage.Content);

        run.click(R.id.chatSendButton);
        // An empty send adds no row, since the next send brings the count from one to exactly two.
        assertEquals(run.app.getString(R.string.writemessage_please_write_message), run.toast());

        ((EditText) run.current.findViewById(R.id.messageEdit)).setText("Буду через 5 минут");
        run.click(R.id.chatSendButton);
        run.until(() -> messages().size() == 2, 10000);
        // On the server, the driver's message is stored second, after the welcome at index 0, and
        // is flagged incoming.
        DispatchServer.Message sent = dispatch.messages("driver1").get(1);
        assertTrue(sent.incoming);
        assertEquals("Буду через 5 минут", sent.text);
        assertEquals(sent.id, messages().get(1).NewsMessage.Id);
        assertEquals("", run.text(R.id.messageEdit));

        ShadowSoundPool sounds = run.sounds();
        // The ring count is read before the operator writes, so the later wait looks for exactly
        // one more playback.
        int played = sounds.getResourcePlaybacks(R.raw.neworder_ring).size();
        DispatchServer.Message written = dispatch.writeToDriver("driver1", "Клиент ждёт у входа");
        // The 90-second wait covers one full minute-long poll in real time.
        run.until(() -> messages().size() == 3, 90000);
        assertEquals(written.id, messages().get(2).NewsMessage.Id);
        assertEquals("Клиент ждёт у входа", messages().get(2).NewsMessage.Content);
        // the poll's thread plays the sound right after it posts the list's refresh
        run.until(() -> sounds.getResourcePlaybacks(R.raw.neworder_ring).size() == played + 1, 5000);
    }

    /** The chat rows, as the list's adapter holds them. */
    private List<OrderInfo> messages() {
        // Reads items straight from the list adapter and returns an empty list until an adapter is
        // set, so the waits can poll before the chat loads.
        ListView list = run.current.findViewById(R.id.messagesContainer);
        List<OrderInfo> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            rows.add((OrderInfo) list.getAdapter().getItem(i));
        return rows;
    }
}
