/*
 * Mutable record of one start/stop entry with id, name, type, start and end times and a flag;
 * times default to -1, and type falls back to FILE when null or empty.
 */
package com.ixdaria.obc;

public class StartStopRecord
{
    public String id = "";
    public String name = "";
    public String type = "FILE";
    public long startTime = -1;
    public long endTime = -1;
    public boolean flag = false;

    public StartStopRecord()
    {

    }

    public StartStopRecord(String id_, String name_, long startTime_, long endTime_, String type_, boolean flag_)
    {
        id = id_;
        name = name_;
        startTime = startTime_;
        endTime = endTime_;
        if (type_ == null || "".equals(type_))
        {
        	type = "FILE";
        }
        else
        {
        	type = type_;
        }
        flag = flag_;
    }

    public final String toString()
    {
        // The text leaves out type and flag.
        return "Start Stop \"" + name + "\" ID= " + id + " Start Time= " + startTime + " End Time= " + endTime;
    }
}
