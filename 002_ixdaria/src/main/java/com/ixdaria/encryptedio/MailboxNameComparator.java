/*
 * Orders mailbox names for MailboxBackup's reports by case-sensitive String order.
 */
package com.ixdaria.encryptedio;

import java.util.Comparator;

class MailboxNameComparator implements Comparator
{
    MailboxNameComparator(MailboxBackup sender)
    {
        super();
        this.owner = sender;
    }

    /**
     * A null on either side is treated as equal, returning 0.
     */
    public int compare(Object o1, Object o2)
    {
        if (o1 == null || o2 == null)
            return 0;
        String mb1 = (String)o1;
        String mb2 = (String)o2;
        return mb1.compareTo(mb2);
    }

    private final MailboxBackup owner;

}
