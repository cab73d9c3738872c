package com.ixdaria.backup;

import java.util.Comparator;

/**
 * A null on either side counts as equal. Otherwise it uses case-sensitive String.compareTo order.
 */
class StringComparator
    implements Comparator
{

    StringComparator()
    {
    }

    public int compare(Object obj, Object obj1)
    {
        if(obj == null || obj1 == null)
            return 0;
        else
            return ((String)obj).compareTo((String)obj1);
    }
}
