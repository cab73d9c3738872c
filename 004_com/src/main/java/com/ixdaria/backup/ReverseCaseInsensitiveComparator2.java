package com.ixdaria.backup;

import java.util.Comparator;

/**
 * ReverseCaseInsensitiveComparator2 sorts objects in reverse case-insensitive order of their toString() values.
 */
class ReverseCaseInsensitiveComparator2 implements Comparator
{
	/**
	 * Arguments are swapped to reverse the order; a null argument throws NullPointerException.
	 */
	public final int compare(Object aO1, Object aO2)
	{
		return aO2.toString().compareToIgnoreCase(aO1.toString());
	}
} // end of class ReverseCaseInsensitiveComparator2
