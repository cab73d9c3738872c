/*
 * Orders mailbox names by natural String order. A null on either side counts as equal, and
 * non-String arguments fail the cast.
 */
package com.ixdaria.backup;

import java.util.Comparator;

class MailboxNameComparator implements Comparator
{
    MailboxNameComparator(ExchangeMailboxBackup owner) {
		this.owner = owner;
	}

	public int compare(Object obj1, Object obj2)
    {
        if (obj1 == null || obj2 == null)
        {
            return 0;
        }

        return ((String) obj1).compareTo((String) obj2);
    }
    
    private final ExchangeMailboxBackup owner;

}
