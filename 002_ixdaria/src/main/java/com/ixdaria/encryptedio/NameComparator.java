package com.ixdaria.encryptedio;

import java.util.Comparator;

// Orders items by name in descending order, ignoring case
class NameComparator
    implements Comparator
{

    /**
     * A null on either side compares as equal instead of throwing.
     */
    NameComparator()
    {
    }

    public int compare(Object o1, Object o2)
    {
        if(o1 == null || o2 == null)
            return 0;
        NameItem i1 = (NameItem)o1;
        NameItem i2 = (NameItem)o2;
        // The operands are swapped so the sort is descending; "b" comes before "A".
        return i2.getName().compareToIgnoreCase(i1.getName());
    }
}
