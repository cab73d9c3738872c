package com.ixdaria.obc;

import java.util.Comparator;

/**
 * Compares objects by their string form, ignoring case.
 */
class IgnoreCaseComparator implements Comparator
{
	/**
	 * Method which will compare the two provided items, by ignoring their case.
	 * @param o1 Object first item for comparison.
	 * @param o2 Object second item for comparison.
	 * @return int negative, zero or positive as the first item sorts before, equal to
	 * or after the second; zero if either item is null.
	 */
	public final int compare(Object o1, Object o2)
	{
		// Checked first because toString would throw on null.
		if((o1 == null) || (o2 == null))
		{
			return 0;
		}
		
		return o1.toString().compareToIgnoreCase(o2.toString());
	}
}
