/*
 * Natural String ordering for tree names; any null compares equal, and non-String arguments throw
 * ClassCastException.
 */
package com.ixdaria.backup;

import java.util.Comparator;

class TreeNameComparator implements Comparator
{
    public int compare(Object param1, Object param2)
    {
        if (param1 == null || param2 == null)
        {
            return 0;
        }
        return ((String)param1).compareTo((String)param2);
    }
}
