/*
 * Keeps an in-memory list of news messages, each wrapped in an OrderInfo. Once start is called, a
 * background thread asks the server every minute for messages after lastMessageId and adds those
 * whose id is not yet in the list. It tells listeners when a non-incoming message was added, but
 * never on the first successful poll. add inserts a locally made reply, giving it an id when it
 * has none, and always notifies on insert. getMessages returns a copy of the list, which the poll
 * thread keeps adding to.
 */
package com.tms.smarttaxidriver.providers;

import com.tms.smarttaxidriver.data.MessageNews;
import com.tms.smarttaxidriver.data.OrderInfo;
import com.tms.smarttaxidriver.data.ResultMessage;
import com.tms.smarttaxidriver.network.ServerConnectionWrapper;
import com.tms.smarttaxidriver.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessagesListProvider {

    /**
     * Stays true until the first poll that returns messages, so the initial load fills the list
     * without notifying anyone.
     */
    private boolean firsInitialize = true;
    private static MessagesListProvider instance;

    private volatile boolean running;
    private volatile Thread thread;
    private List<MessagesListListener> messageListListeners;
    private List<OrderInfo> messages;
    /**
     * Highest message id seen so far; it is sent to the server as the starting point of each
     * request.
     */
    private Integer lastMessageId = -1;

    public List<OrderInfo> getMessages() {
        return new ArrayList<>(messages);
    }

    public void addListener(MessagesListListener messagesListener){
        messageListListeners.add(messagesListener);
    }

    public void removeListener(MessagesListListener messagesListener){
        messageListListeners.remove(messagesListener);
    }

    public MessagesListProvider() {
        messageListListeners = new CopyOnWriteArrayList<>();
        // The thread is built here and again by each start, and does not run until start, so
        // messages being assigned after this call does not affect the loop.
        init();
        messages = new CopyOnWriteArrayList<>();
    }

    public static MessagesListProvider getInstance(){
        if(instance!=null)
            return instance;
        instance = new MessagesListProvider();
        return instance;
    }

    private void init(){

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running && thread == Thread.currentThread()){
                    loadLastMessagesFromServer();

                    try {
                        // Polls once per minute. stop takes effect only when the current sleep
                        // ends, and a thread that a later start has replaced ends then too.
                        Thread.sleep(1000*60);
                    } catch (InterruptedException e) {
                        Logger.Write(e.toString());
                    }
                }
            }
        },"MessagesListProvider");

    }

    public void stop(){
        running = false;
    }

    public void start(){
        if(running)
            return;
        running = true;
        init();
        thread.start();
    }

    private void loadLastMessagesFromServer(){
        try {
            ResultMessage resultMessage = new ResultMessage();
            ArrayList<OrderInfo> syncMessages = ServerConnectionWrapper.getInstance().getMessages(resultMessage, lastMessageId);

            // A null or empty reply returns before firsInitialize is cleared, so the first
            // non-empty reply is still treated as the silent initial load.
            if(syncMessages == null || syncMessages.size()==0){return;}
            boolean addedNonIncomesMessage = false;
            for (OrderInfo fetchedMessage : syncMessages){
                MessageNews messageNews =fetchedMessage.NewsMessage;
                boolean isFound =false;
                for (OrderInfo knownMessage: messages){
                    if(knownMessage.NewsMessage.Id == messageNews.Id){
                        isFound =true;
                        break;
                    }
                }
                // The high-water mark advances even for messages that are already in the list.
                if(lastMessageId < messageNews.Id)
                {
                    lastMessageId = messageNews.Id;
                }
                if(isFound==false){
                    messages.add(fetchedMessage);
                    if(fetchedMessage.NewsMessage.Incoming==false) {
                        addedNonIncomesMessage = true;
                    }
                }
            }

            // Only non-incoming messages can trigger a notification here; incoming ones are added
            // silently.
            if(addedNonIncomesMessage==true && firsInitialize==false ){
                notifyListeners();
            }
            firsInitialize=false;
        } catch (Exception e) {
            Logger.Write(e.toString());
        }
    }

    private void notifyListeners() {
        for(MessagesListListener messagesListListener: messageListListeners){
            messagesListListener.NewMessage();
        }
    }

    public void add(OrderInfo reply){
        // An id of 0 means the reply has no server id yet. It gets the last list entry's id plus
        // 10000 (for example, last id 42 gives 10042), or 1 when the list is empty.
        if(reply.NewsMessage.Id==0)
        {
            if(messages.size()>0) {
                reply.NewsMessage.Id = messages.get(messages.size() - 1).NewsMessage.Id + 1 + 9999;
            }
            else{
                reply.NewsMessage.Id = 1;
            }
        }
        else{
            // A reply whose id is already in the list is dropped, and no listener is called.
            for(OrderInfo orderInfo: messages ){
                if(orderInfo.NewsMessage.Id == reply.NewsMessage.Id)
                    return;
            }
        }

        messages.add(reply);
        notifyListeners();
    }
}
