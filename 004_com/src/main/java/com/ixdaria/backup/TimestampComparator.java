/*
 * Orders TimeRange objects by start time, ascending; the owning file reference is stored but takes
 * no part in comparison.
 */
package com.ixdaria.backup;

import java.util.Comparator;

class TimestampComparator
	implements Comparator
{
	private final LoggedRandomAccessFile owner;
	
    TimestampComparator(LoggedRandomAccessFile loggedrandomaccessfile)
	{
    	owner = loggedrandomaccessfile;
	}

    public final int compare(Object obj, Object obj1)
    {
    	long l = ((TimeRange)obj).getStart();
        long l1 = ((TimeRange)obj1).getStart();
        // Comparing directly, instead of subtracting the two longs and casting, avoids a wrong
        // sign from overflow.
        if(l == l1)
            return 0;
        if(l > l1)
            return 1;
        else
            return -1;
    }
}
