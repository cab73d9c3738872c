/*
 * Holds a start value, an end value and a count tied to a LoggedRandomAccessFile. The fields are
 * package-visible, and start is the only one with an accessor.
 */
package com.ixdaria.backup;

class TimeRange
{

    public TimeRange(LoggedRandomAccessFile loggedrandomaccessfile, long l, long l1, int i)
    {
        start = 0L;
        end = 0L;
        count = 0;
        file = loggedrandomaccessfile;
        start = l;
        end = l1;
        count = i;
    }

    public final long getStart()
    {
        return start;
    }

    long start;
    long end;
    int count;
    private final LoggedRandomAccessFile file;
}
