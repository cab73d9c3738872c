package com.ixdaria.obc;

import java.util.Comparator;

class DescendingStringComparator implements Comparator {	
	public final int compare(Object object1, Object object2){
		// Null on either side compares as equal. Otherwise the order is reverse and
		// case-insensitive, e.g. "b" before "A".
		if (object1 == null  || object2 == null) return 0;
   		
		String string1 = (String)object1;
		String string2 = (String)object2;
   			
		return string2.compareToIgnoreCase(string1);	
	}
}
