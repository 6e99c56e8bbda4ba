/*
 * Holds a calendar date and time of day in six int fields, all zero until set. The static
 * decodeDateTime fills them from a seven-byte encoding and returns either a fully populated object
 * or null.
 */
package com.norvefen.tools.gatt.characteristic.date_time;

public class DateTime {
	
	private int iYear = 0x0000;
    private int iMonth = 0x00;
    private int iDay = 0x00;
    private int iHour = 0x00;
    private int iMin = 0x00;
    private int iSec = 0x00;
	
	
	/**
	 * Returns null for a null array or any length other than seven. Otherwise bytes 0–1 give the
	 * year, and bytes 2–6 give the month, day, hour, minute and second. Each byte is read unsigned
	 * with no range check, so a month byte of 0x0D is stored as 13.
	 */
	public static DateTime decodeDateTime(byte[] src){
		if(src != null && src.length == 0x07){
			DateTime cDateTime = new DateTime();
			
			// year is little-endian over the first two bytes
			cDateTime.setYear((src[0x00] & 0xFF) + ((src[0x01] & 0xFF) * 0x100));
            cDateTime.setMonth(src[0x02] & 0xFF);
            cDateTime.setDay(src[0x03] & 0xFF);
            cDateTime.setHour(src[0x04] & 0xFF);
            cDateTime.setMinutes(src[0x05] & 0xFF);
            cDateTime.setSeconds(src[0x06] & 0xFF);
			
			return cDateTime;
		}
		
		return null;
	}
	
	public void setYear(int iValue)
    {
        iYear = iValue;
    }

    public int getYear()
    {
        return iYear;
    }

    public void setMonth(int iValue)
    {
        iMonth = iValue;
    }

    public int getMonth()
    {
        return iMonth;
    }

    public void setDay(int iValue)
    {
        iDay = iValue;
    }

    public int getDay()
    {
        return iDay;
    }

    public void setHour(int iValue)
    {
        iHour = iValue;
    }

    public int getHour()
    {
        return iHour;
    }

    public void setMinutes(int iValue)
    {
        iMin = iValue;
    }

    public int getMinutes()
    {
        return iMin;
    }

    public void setSeconds(int iValue)
    {
        iSec = iValue;
    }

    public int getSeconds()
    {
        return iSec;
    }

}
