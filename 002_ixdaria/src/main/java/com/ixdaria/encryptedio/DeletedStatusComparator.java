/*
 * Sorts FileEntry objects so entries not marked deleted come before deleted ones; two entries with
 * the same status, or any null argument, compare as equal, so a stable sort keeps their existing
 * order.
 */
package com.ixdaria.encryptedio;

import java.util.Comparator;

class DeletedStatusComparator implements Comparator 
{
    private final RestoreListCmd owner;
    
	DeletedStatusComparator(RestoreListCmd owner) {
        this.owner = owner;
    }

    public int compare(Object o1,Object o2)
    {
		if(o1==null||o2==null)
			return 0;
		
		FileEntry be1 = (FileEntry)o1;		
		FileEntry be2 = (FileEntry)o2;
		
		if(be1.isDeleted() && !be2.isDeleted() )
			return 1;
		else if(!be1.isDeleted() && be2.isDeleted()) 
			return -1;
		else 
			return 0;
    }
}
