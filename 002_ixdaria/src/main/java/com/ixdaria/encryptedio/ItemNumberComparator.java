/*
 * Sorts DeleteFileEntry items in ascending order of item number; if either item is null, the two
 * compare as equal.
 */
package com.ixdaria.encryptedio;

import java.util.Comparator;

class ItemNumberComparator
    implements Comparator
{

    ItemNumberComparator()
    {
    }

    public int compare(Object o1, Object o2)
    {
        if(o1 == null || o2 == null)
            return 0;
        DeleteFileEntry i1 = (DeleteFileEntry)o1;
        DeleteFileEntry i2 = (DeleteFileEntry)o2;
        // Uses explicit branches, so very large numbers cannot overflow as a subtraction could.
        if(i1.getNumber() > i2.getNumber())
            return 1;
        else
        if(i1.getNumber() == i2.getNumber())
            return 0;
        else
            return -1;
    }
}
