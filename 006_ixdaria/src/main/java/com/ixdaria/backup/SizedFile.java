/*
 * Pairs a name with a size and sorts largest first: with sizes 10 and 900, the 900 entry comes
 * first, and equal sizes compare as 0.
 */
package com.ixdaria.backup;

class SizedFile implements Comparable
{
	String name;
	long size;

	SizedFile( String name, long size )
	{
		this.name = name;
		this.size = size;
	}

	// Larger files sort first
	public int compareSize( SizedFile another )
	{
		if( another.size > this.size )
		{
			return 1;
		}
		if( another.size < this.size )
		{
			return -1;
		}
		return 0;
	}

	public int compareTo( Object obj )
	{
		SizedFile sf = (SizedFile) obj;
		return compareSize( sf );
	}
}
