/*
 * Orders objects by their toString text, ignoring case; a null on either side compares as equal.
 */
package com.ixdaria.obc;

import java.util.Comparator;

class ToStringComparator implements Comparator
{
    public final int compare(Object o1, Object o2)
    {
        if (o1 == null || o2 == null)
            return 0;

        return o1.toString().compareToIgnoreCase(o2.toString());
    }
}
