/*
 * Orders strings in their natural order, treating a null on either side as equal to anything.
 */
package com.ixdaria.backup;

import java.util.Comparator;

class StringComparator3
implements Comparator
{
	private final ReportOwner owner;
	
	StringComparator3( ReportOwner owner )
	{
		super();
		
		this.owner = owner;
	}
	
	public final int compare(Object obj1, Object obj2)
	{
		if(obj1 == null || obj2 == null)
			return 0;
		else
		{
			// Objects that are not Strings raise ClassCastException here.
			String string1 = (String)obj1;
			String string2 = (String)obj2;
			return  string1.compareTo( string2 ) ;
		}
	}
	
}
