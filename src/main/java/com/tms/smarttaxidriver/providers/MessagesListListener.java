/*
 * Callback signalling that the message list gained a new message.
 */
package com.tms.smarttaxidriver.providers;

public interface MessagesListListener {
    void NewMessage();
}
