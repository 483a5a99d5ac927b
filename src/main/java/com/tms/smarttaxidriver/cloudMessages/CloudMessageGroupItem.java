/*
 * Names one cloud messaging topic. The full name joins the topic path, the prefix and the group
 * name, so prefix "p1" with "global" gives "/topics/p1_global".
 */
package com.tms.smarttaxidriver.cloudMessages;

public class CloudMessageGroupItem {
    public static final String Topic = "/topics/";
    private String groupName;
    private String groupPrefix;

    public CloudMessageGroupItem(String groupName, String groupPrefix){
        this.groupName = groupName;
        this.groupPrefix = groupPrefix;
    }

    public String getJustGroupName()
    {
        return groupName;
    }

    public String getFullGroupName(){
        return CloudMessageGroupItem.Topic + groupPrefix + "_" + groupName;
    }
}
