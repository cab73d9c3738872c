/*
 * Orders map entries by their Comparable values, descending, so larger sizes come first after
 * sorting.
 */
package com.ixdaria.backup;

import java.util.Comparator;
import java.util.Map;

class SizeDescComparator implements Comparator
{
	public int compare( Object a, Object b )
	{
		Map.Entry entryA = ( Map.Entry ) a;
		Map.Entry entryB = ( Map.Entry ) b;
		
		return - 1 * ( ( ( Comparable ) entryA.getValue() ).compareTo( entryB.getValue() ) );
	}
}
