/*
 * Lazily created single instance holding the two topic groups, "global" and "neworder", which init
 * builds with a shared prefix.
 */
package com.tms.smarttaxidriver.cloudMessages;

import java.util.ArrayList;

public class CloudMessagesGroups {
    private static CloudMessagesGroups instance;

    private CloudMessageGroupItem global;
    private CloudMessageGroupItem newOrder;

    private ArrayList<CloudMessageGroupItem> all;

    public static boolean isInstanceCreated() {
        return instance != null;
    }


    public static CloudMessagesGroups getInstance(){
        if(instance != null)
            return instance;

        instance = new CloudMessagesGroups();
        return instance;
    }

    /**
     * init must run before the getters or getAll, which otherwise return or contain null. Calling
     * it again replaces both groups using the new prefix.
     */
    public void init(String prefix)
    {
        global = new CloudMessageGroupItem("global", prefix);
        newOrder = new CloudMessageGroupItem("neworder", prefix);
    }

    public CloudMessageGroupItem getGlobal(){
        return global;
    }

    public CloudMessageGroupItem getNewOrder(){
        return newOrder;

    }

    public ArrayList<CloudMessageGroupItem> getAll() {
        // A new list is built on each call, reflecting the groups as they are at that moment.
        all = new ArrayList<>();
        all.add(getGlobal());
        all.add(getNewOrder());

        return all;
    }
}
