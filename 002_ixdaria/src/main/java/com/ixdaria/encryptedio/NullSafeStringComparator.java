/*
 * Compares two objects as strings in natural order, treating any pair containing null as equal.
 */
package com.ixdaria.encryptedio;

import java.util.Comparator;

class NullSafeStringComparator implements Comparator
{
    public int compare(Object lhs, Object rhs)
    {
        if ((lhs != null) && (rhs != null))
        {
            return ((String)lhs).compareTo((String)rhs);
        }
        return 0;
    }
}
