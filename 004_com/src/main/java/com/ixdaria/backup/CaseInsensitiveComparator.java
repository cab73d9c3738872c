/*
 * Sorts strings case-insensitively in descending order, because the right argument is compared to
 * the left; a null on either side compares as equal.
 */
package com.ixdaria.backup;

import java.util.Comparator;

class CaseInsensitiveComparator implements Comparator
{
	
	private final FileSearch fp;
	
	CaseInsensitiveComparator( FileSearch fp)
	{
		this.fp = fp;
	}
	
	public final int compare( Object o1, Object o2 ) 
	{
		if (( o1 ==null) || (o2 == null)) return 0;
		String sLeft = (String) o1;
		String sRight= (String) o2;
		return sRight.compareToIgnoreCase( sLeft);		
    }    
    
}
