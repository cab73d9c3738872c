/*
 * Compares two objects as strings in natural order, and reports them equal whenever either one is
 * null.
 */
package com.ixdaria.encryptedio;

import java.util.Comparator;

class FileTreeComparator implements Comparator
{
    private final MailFileTree fileTree;

    FileTreeComparator(MailFileTree mailFileTree)
    {
        fileTree = mailFileTree;
    }

    /**
     * Arguments that are not Strings raise ClassCastException from the casts.
     */
    public int compare(Object lhs, Object rhs)
    {
        if ((lhs != null) && (rhs != null))
        {
            return ((String)lhs).compareTo((String)rhs);
        }
        return 0;
    }
}
