/*
 * Sorts strings in reverse natural order, so "b" comes before "a".
 */
package com.ixdaria.backup;

import java.util.Comparator;

class ReverseStringComparator implements Comparator
{
    private final LoggedFileSystem LoggedFileSystem;

    ReverseStringComparator(LoggedFileSystem LoggedFS)
    {
        LoggedFileSystem = LoggedFS;
    }

    public final int compare(Object o1, Object o2)
    {
        // A null on either side compares equal to anything; non-String arguments throw
        // ClassCastException at the casts.
        if ((o1 != null) && (o2 != null))
        {
            String str1 = (String) o1;
            String str2 = (String) o2;

            return str2.compareTo(str1);
        }
        else
            return 0;
    }
}
