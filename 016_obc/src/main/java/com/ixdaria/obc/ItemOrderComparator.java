/*
 * Orders SortableItem objects by ascending getOrder value, returning 1, 0 or -1; any other
 * argument type throws ClassCastException at the casts.
 */
package com.ixdaria.obc;

import java.util.Comparator;

class ItemOrderComparator implements Comparator
{
    public final int compare(Object o1, Object o2)
    {
            SortableItem item1 = (SortableItem)o1;
            SortableItem item2 = (SortableItem)o2;
            if (item1.getOrder() > item2.getOrder())
                return 1;
            if (item1.getOrder() == item2.getOrder())
                return 0;
            else
                return -1;
    }
}
