package com.ixdaria.obc;

import java.util.Comparator;

class ToStringComparator implements Comparator
{
    public final int compare(Object object1, Object object2)
    {
        if (object1 == null || object2 == null)
            return 0;

        return object1.toString().compareToIgnoreCase(object2.toString());
    }
}
