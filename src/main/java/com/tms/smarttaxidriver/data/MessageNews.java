/*
 * A news item or personal message with title, content, author, dates, and read and active flags.
 * Its methods classify it and decide whether this client shows it.
 */
package com.tms.smarttaxidriver.data;

import com.tms.smarttaxidriver.utils.GlobalSettings;

import java.util.Date;

public class MessageNews
{
    public String Title;
    public String Content;

    public String CreatedDate;
    public String CreatedDateTime;
    
    public long CreatedDateTimeAsTicks;
    
    public String AuthorName;

    public int Id;
    
    public Integer DriverId;
    public Integer DeviceType;
    
    public boolean Incoming;

    public boolean IsActive;
    public boolean IsRead;

    public Date getDate() {
        // The tick count is in seconds, so multiplying by 1000 gives the milliseconds that Date
        // expects.
        return new Date(CreatedDateTimeAsTicks * 1000);
    }
    
    public boolean isMessage()
    {
        // Incoming items and items tied to a driver count as messages; everything else is news.
        if(Incoming || DriverId != null)
            return true;
        
        return false;
    }
    public boolean canDisplay() {

		if(isMessage())
			return true;

		// Messages are always shown. News is hidden only when DeviceType is set to a value other
		// than 2.
		if(DeviceType != null && DeviceType != GlobalSettings.DeviceTypeAsInt)
		    return false;

		return true;
	}
}
