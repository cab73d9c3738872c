/*
 * Sorts strings in reverse case-insensitive order; for example, "b" comes before "a", and a null
 * on either side compares equal.
 */
package com.ixdaria.obc;

import java.util.Comparator;

class DescendingStringComparator implements Comparator {	
	public final int compare(Object o1, Object o2){
		if (o1 == null  || o2 == null) return 0;
   		
		String s1 = (String)o1;
		String s2 = (String)o2;
   			
		return s2.compareToIgnoreCase(s1);	
	}
}
