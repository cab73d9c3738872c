/*
 * Compares any two objects by the natural order of their toString results; a null argument throws
 * NullPointerException.
 */
package com.ixdaria.obc;

import java.util.Comparator;

class StringComparator2 implements Comparator
{
	public final int compare(Object o1, Object o2)
	{
		String s1 = o1.toString();
		String s2 = o2.toString();
		
		return s1.compareTo(s2);
	}
}
