package com.ixdaria.obc;

import java.util.Comparator;

class StringComparator2 implements Comparator
{
	public final int compare(Object obj1, Object obj2)
	{
		// Plain case-sensitive order of toString(); a null argument throws NullPointerException.
		String s1 = obj1.toString();
		String s2 = obj2.toString();
		
		return s1.compareTo(s2);
	}
}
