/*
 * Orders BlockRange objects by ascending start offset.
 */
package com.ixdaria.obc;

import java.util.Comparator;

class IdComparator implements Comparator
{
	private final FrozenRandomAccessFile idSource;

	IdComparator(FrozenRandomAccessFile idSource)
	{
		this.idSource = idSource;
	}

	final public int compare(Object o1, Object o2)
	{	
		// Explicit comparisons instead of subtraction keep long offsets from overflowing an int
		// result.
		long i1 = ((BlockRange) o1).getStartOffset();
		long i2 = ((BlockRange) o2).getStartOffset();
		
		if( i1 == i2 )
		{
			return 0;
		}
		if( i1 > i2 )
		{
			return 1;
		}
		
		return -1;
	}
}
