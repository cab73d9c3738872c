/*
 * Sorts strings in descending, case-insensitive order, so "b" comes before "A". A null on either
 * side compares as equal and returns 0.
 */
package com.ixdaria.backup;

import java.util.Comparator;

class ReverseStringComparator4 implements Comparator
{
    private final ListOwner owner;

    ReverseStringComparator4(ListOwner listOwner)
    {
        owner = listOwner;
    }

    public final int compare(Object o1, Object o2)
    {
        if(o1 == null || o2 == null)
            return 0;
        String s1 = (String)o1;
        String s2 = (String)o2;
        return s2.compareToIgnoreCase(s1);
    }
}
