/*
 * Orders DeleteItem objects by ascending fail code; with codes 3 and 1, compare returns 1, so code
 * 1 sorts first. Nulls count as equal.
 */
package com.ixdaria.backup;

import java.util.Comparator;

class DeleteItemComparator implements Comparator
{
    public int compare(Object obj1, Object obj2)
    {
        if (obj1 == null || obj2 == null)
            return 0;

        DeleteItem item1 = (DeleteItem) obj1;
        DeleteItem item2 = (DeleteItem) obj2;

        return item1.getFailCode() > item2.getFailCode() ? 1 : (item1.getFailCode() < item2.getFailCode() ? -1 : 0);
    }
}
