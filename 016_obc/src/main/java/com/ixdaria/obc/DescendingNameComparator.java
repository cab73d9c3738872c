/*
 * Orders BackupFileInfo objects by name, ignoring case, in descending order by comparing the
 * second name against the first; a null on either side compares as equal.
 */
package com.ixdaria.obc;

import java.util.Comparator;

class DescendingNameComparator implements Comparator
{
    public final int compare(Object oObj1, Object oObj2)
    {
        if (oObj1 == null || oObj2 == null)
        {
            return 0;
        }
        else
        {
            BackupFileInfo vfi1 = (BackupFileInfo)oObj1;
            BackupFileInfo vfi2 = (BackupFileInfo)oObj2;
         
            String name1 = vfi1.getName();
            return vfi2.getName().compareToIgnoreCase(name1);		
        }
    }

}
