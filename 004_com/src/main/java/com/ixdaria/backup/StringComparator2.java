package com.ixdaria.backup;

import java.util.Comparator;

class StringComparator2
    implements Comparator
{
    /**
     * Compares two strings. If either one is null, they are treated as equal.
     */
    StringComparator2(LoggedFileSystem owner)
    {
        this.owner = owner;
    }

    public final int compare(Object o1,
                             Object o2)
    {
        // A null counts as equal to anything. Non-String arguments throw ClassCastException.
        if ( o1 == null || o2 == null )
        {
            return 0;
        }

        // Path comparison
        return ((String)o1).compareTo((String)o2);
    }

    private final LoggedFileSystem owner;
}
