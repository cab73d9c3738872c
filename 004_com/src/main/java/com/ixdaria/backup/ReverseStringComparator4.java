package com.ixdaria.backup;

import java.util.Comparator;

class ReverseStringComparator4 implements Comparator
{
    private final ListOwner owner;

    ReverseStringComparator4(ListOwner _listowner)
    {
        owner = _listowner;
    }

    public final int compare(Object obj, Object obj1)
    {
        // Null on either side counts as equal. Otherwise the arguments are swapped, giving
        // descending case-insensitive order.
        if(obj == null || obj1 == null)
            return 0;
        String s = (String)obj;
        String s1 = (String)obj1;
        return s1.compareToIgnoreCase(s);
    }
}
