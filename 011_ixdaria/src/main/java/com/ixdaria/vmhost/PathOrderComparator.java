/*
 * Orders two strings by plain String.compareTo; a null on either side counts as equal, and the
 * scanner is only stored.
 */
package com.ixdaria.vmhost;

import java.util.Comparator;

class PathOrderComparator implements Comparator {
	final FileDeletionScanner scanner;

	PathOrderComparator(FileDeletionScanner scanner) {
		this.scanner = scanner;
	}

	public int compare(Object objA, Object objB)
	{
		if (objA == null || objB == null)
		{
			return 0;
		}
		String spA = (String)objA;
		String spB = (String)objB;
		
		return spA.compareTo(spB);
	}
}
