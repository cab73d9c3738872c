/*
 * Plain holder for a start and an end time in public long fields; nothing checks their order.
 */
package com.ixdaria.obc;

public class TimeRange {

    public long startTime;

    public long endTime;

    public final long getStartTime()
    {
        return startTime;
    }

    public final long getEndTime()
    {
        return endTime;
    }

}
