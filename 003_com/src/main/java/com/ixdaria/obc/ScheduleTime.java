/*
 * Holds one schedule entry as byte-sized time and calendar fields plus a long expiry time, with
 * plain getters and setters and a field-by-field equality check.
 */
package com.ixdaria.obc;

// Simple data class to hold the information relevant to scheduling a backupSet run.
public class ScheduleTime
{
    /**
     * The fields are package-private, so code in the same package can change them without the
     * setters; no setter checks ranges, and a byte holds only -128 to 127.
     */
    byte hour;
    byte minute;
    byte second;
    byte dayOfWeek;
    byte dayOfMonth;
    byte monthOfYear;
    byte endMinute;
    long expiryTime; // end of scheduling time

    public ScheduleTime()
    {
    	// Arguments map in order, so the default has hour, minute, second and dayOfWeek 0,
    	// dayOfMonth 6, monthOfYear 23, endMinute 59 and expiryTime -1.
    	this((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 6, (byte) 23, (byte) 59, -1L);
    }
    
    public ScheduleTime (
            byte hr, byte mn, byte sec,
            byte days, byte dayOfMonth, byte monthOfYear,
            byte endMinute, long expiryTime)
    {
        this.hour = hr;
        this.minute = mn;
        this.second = sec;
        this.dayOfWeek = days;
        this.dayOfMonth = dayOfMonth;
        this.monthOfYear = monthOfYear;
        this.endMinute= endMinute;
        this.expiryTime = expiryTime;
    }

    public final byte getHour()
    {
        return hour;
    }
    public final void setHour(byte hr)
    {
        this.hour = hr;
    }

    public final byte getMinute()
    {
        return minute;
    }
    public final void setMinute(byte min)
    {
        this.minute = min;
    }

    public final byte getSecond()
    {
        return second;
    }
    public final void setSecond(byte sec)
    {
        this.second = sec;
    }

    public final byte getDayOfWeek()
    {
        return dayOfWeek;
    }
    public final void setDayOfWeek(byte days)
    {
        this.dayOfWeek = days;
    }

    public final byte getDayOfMonth()
    {
        return dayOfMonth;
    }
    public final void setDayOfMonth(byte dy)
    {
        this.dayOfMonth = dy;
    }

    public final byte getMonthOfYear()
    {
        return monthOfYear;
    }
    public final void setMonthOfYear(byte mth)
    {
        this.monthOfYear = mth;
    }

    public final byte getEndMinute()
	{
		return endMinute;
	}	
	public final void setEndMinute(byte endMinute)
	{
		this.endMinute = endMinute;
	}

	public final long getExpiryTime() 
    {
        return expiryTime;
    }
    public final void setExpiryTime(long expiryTime)
    {
        this.expiryTime = expiryTime;
    }
    
    public final boolean equals(Object object)
    {
        // A null argument fails the instanceof test and returns false, while a subclass instance
        // can compare equal.
        if (!(object instanceof ScheduleTime))
            return false;
        
        ScheduleTime anotherST = (ScheduleTime)object;

        // endMinute is not part of the comparison
        return hour == anotherST.hour
        	&& minute == anotherST.minute
        	&& second == anotherST.second
        	&& dayOfWeek == anotherST.dayOfWeek
        	&& dayOfMonth == anotherST.dayOfMonth
            && monthOfYear == anotherST.monthOfYear
            && expiryTime == anotherST.expiryTime;
    }
}
