/*
 * Adds every reported size to a running total and ignores the path.
 */
package com.ixdaria.backup;

class SizeTotaler implements SizeListener
{
	long totalSize;
	
	public void addSize( String dir, long size )
	{
		totalSize += size;
	}
}
