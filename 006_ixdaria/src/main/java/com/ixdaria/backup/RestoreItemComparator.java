/*
 * Orders backup entries by name, case-insensitively when AppConfig.ignoreCase is set. Entries with
 * equal names are ordered by job id, descending, when both suffixes are empty, and by suffix,
 * descending, otherwise. A null on either side compares as equal.
 */
package com.ixdaria.backup;

import java.util.Comparator;

class RestoreItemComparator implements Comparator
{
    // compare the item name first
    public int compare(Object o1, Object o2)
    {
        // Treating a null as equal means a null entry gets no defined position in a sort.
        if (o1 == null || o2 == null)
        {
            return 0;
        }
        BackupFileEntry e1 = (BackupFileEntry)o1;
        BackupFileEntry e2 = (BackupFileEntry)o2;

        String name1 = e1.getName();
        String name2 = e2.getName();

        int nameCompResult = 0;
        if(AppConfig.ignoreCase)
        {
            nameCompResult = name1.compareToIgnoreCase(name2);
        }
        else
        {
            nameCompResult = name1.compareTo(name2);
        }

        if(nameCompResult != 0)
        {
            return nameCompResult;
        }

        // Job IDs break the tie only when both suffixes are empty. Comparing e2 to e1 makes it descending.
        if ("".equals(e1.getSuffix()) && "".equals(e2.getSuffix()))
        {
            if(AppConfig.ignoreCase)
            {
                return e2.getJobId().compareToIgnoreCase(e1.getJobId());
            }
            else
            {
                return e2.getJobId().compareTo(e1.getJobId());
            }
        }
        else
        {
            if(AppConfig.ignoreCase)
            {
                // Example: e1 with suffix "" and e2 with suffix "x" are not both empty, so "x" is
                // compared with "" and the result is positive. e1 then sorts after e2, which puts
                // the entry with a non-empty suffix first.
                return e2.getSuffix().compareToIgnoreCase(e1.getSuffix());
            }
            else
            {
                return e2.getSuffix().compareTo(e1.getSuffix());
            }

        }
    }
}
