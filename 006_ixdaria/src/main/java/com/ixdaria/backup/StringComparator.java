/*
 * Orders objects as Strings by natural order, treating null on either side as equal.
 */
package com.ixdaria.backup;

import java.util.Comparator;

class StringComparator
    implements Comparator
{

    StringComparator()
    {
    }

    public int compare(Object o1, Object o2)
    {
        if(o1 == null || o2 == null)
            return 0;
        else
            return ((String)o1).compareTo((String)o2);
    }
}
