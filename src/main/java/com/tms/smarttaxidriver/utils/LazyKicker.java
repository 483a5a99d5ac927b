/*
 * Queue of outgoing message strings mirrored to a text file so they survive restarts. The
 * constructor loads any saved messages and schedules a repeating handler run that sends them in
 * order until one fails. Every add and every removal rewrites the whole file, so the file always
 * matches the list. Sending goes through SendMessageHelper on the connection set with
 * setConnection.
 */
package com.tms.smarttaxidriver.utils;

import android.os.Handler;
import android.text.TextUtils;

import com.tms.smarttaxidriver.network.TaxiConnection;
import com.tms.smarttaxidriver.providers.InetProvider;
import com.tms.smarttaxidriver.providers.PathProvider;
import com.tms.smarttaxidriver.senders.SendMessageHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

// класс, который периодически пытается отправить накопленные сообщения на сервер
public class LazyKicker {
    /**
     * Passed straight to postDelayed, which counts the delay in milliseconds.
     */
    int intervalMillis;
    Handler handler;
    /**
     * FIFO list, head sent first, and also the lock that drain loops hold.
     */
    List<String> messages;
    /**
     * Resolved under PathProvider's data directory; one message is stored per line.
     */
    public final String STORAGE_PATH = "offlinemessages.txt";

    TaxiConnection connection;


    public LazyKicker(int intervalMillis) {
        this.intervalMillis = intervalMillis;

        // Handler() binds to the constructing thread's Looper, so this must run on a Looper
        // thread, and the drain runs on that thread.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SendMessagesHandler();
                // The runnable reposts itself after every run, so draining repeats for as long as
                // the looper runs.
                handler.postDelayed(this, intervalMillis);
            }
        }, intervalMillis);

        messages = new ArrayList<String>();

        // Loading follows scheduling, but the first run only fires after the delay on this same
        // thread, so saved messages are loaded by then.
        ReadMessagesFromStorage();
    }

    public boolean hasMessagesToSend() {
        synchronized (messages) {
            return messages.size() > 0;
        }
    }

    public void setConnection(TaxiConnection connection) {
        this.connection = connection;
    }

    // пытается отправить ВСЕ сообщения, даже если их очень ОЧЕНЬ много
    public void SendAllMessages() {
        // With no network it returns at once and leaves the queue intact.
        if (!InetProvider.getInstance().IsInetAvailable())
            return;

        synchronized (messages) {
            // Sends until the queue is empty or one attempt returns false.
            while (messages.size() > 0 && SendFirstMessage()) {
            }
        }
    }

    /**
     * True means the head was handled (sent or skipped) and removed. False means no network or an
     * exception, which ends the loop in SendMessagesHandler and SendAllMessages.
     */
    private boolean SendFirstMessage() {
        try {
            if (!InetProvider.getInstance().IsInetAvailable())
                return false;

            String message = messages.get(0);
            message = message.trim();

            // пустое сообщение не отправляем, но всё равно удаляем из кэша
            if (!TextUtils.isEmpty(message) && message.length() > 0) {
                Logger.Write("Lazy kicker sending msg");
                // With no connection the message is still removed below.
                if (connection != null)
                    new SendMessageHelper().execute(connection, message);
            }

            // Removal follows handing off to the async helper, not confirmation from the server.
            RemoveFirstMessage();
            return true;

        } catch (Exception ex) {
            try {
                // Pauses 2 s on the handler's thread before reporting failure.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    private void SendMessagesHandler() {
        synchronized (messages) {
            // Sends until the queue is empty or one attempt returns false.
            while (messages.size() > 0 && SendFirstMessage()) {
            }
        }
    }

    public void AddMessage(String message) {
        messages.add(message);
        SaveMessages();
    }

    private void RemoveFirstMessage() {
        messages.remove(0);
        SaveMessages();
    }

    private void SaveMessages() {
        try {
            // Messages are joined by newline and the file is overwritten, not appended.
            String data = TextUtils.join("\n", messages.toArray());
            String fileName = PathProvider.getDataPath(STORAGE_PATH);

            try (FileWriter writer = new FileWriter(fileName, false)) {
                writer.write(data);
            }
        } catch (Exception ex) {
            Logger.Write("0054: Exception while saving messages to local storage\n{0}", ex.toString());
        }
    }

    private void ReadMessagesFromStorage() {
        try {
            String fileName = PathProvider.getDataPath(STORAGE_PATH);

            if (!new File(fileName).exists())
                return;

            FileReader reader = new FileReader(fileName);
            BufferedReader bufferedReader = new BufferedReader(reader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Blank lines are skipped, so they never become queued messages.
                if (!TextUtils.isEmpty(line))
                    messages.add(line);
            }

            bufferedReader.close();
        } catch (Exception ex) {
            Logger.Write("0103: Failed to read messages from local storage\n{0}", ex.toString());
        }
    }
}
