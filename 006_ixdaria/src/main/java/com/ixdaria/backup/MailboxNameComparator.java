/*
 * Compares mailbox names by natural String order; a null on either side counts as equal.
 */
package com.ixdaria.backup;

import java.util.Comparator;

class MailboxNameComparator implements Comparator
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
