package com.ixdaria.backup;

import java.util.Comparator;

/**
 * Puts non-file entries before files. A stable sort such as Collections.sort keeps the order
 * within each group.
 */
class FolderFirstComparator implements Comparator
{
    private final RestoreListCmd listCmd;
	/**
	 * 
	 * @param owner RestoreListCmd 
	 */    
    FolderFirstComparator(RestoreListCmd owner)
    {
        listCmd = owner;
    }
	/**
	 * 
	 * @param o1 Object
	 * @param o2 Object 
	 * @return int
	 */
    public int compare(Object o1, Object o2)
    {
        // if o1 is a file and o2 is not, put o1 after o2
        if (o1 == null || o2 == null)
        {
            return 0;
        }
        BackupFileEntry e1 = (BackupFileEntry)o1;
        BackupFileEntry e2 = (BackupFileEntry)o2;

        if (e1.isFile() && !e2.isFile())
        {
            return 1;
        }
        else if (!e1.isFile() && e2.isFile())
        {
            return -1;
        }
        else
        {
            return 0;
        }
    }
}
