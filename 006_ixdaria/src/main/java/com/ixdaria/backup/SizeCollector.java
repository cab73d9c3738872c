/*
 * Records each reported path and its size in first-insertion order; a repeated path overwrites its
 * earlier size.
 */
package com.ixdaria.backup;

import java.util.LinkedHashMap;
import java.util.Map;

class SizeCollector implements SizeListener
{
	Map sizes;

	SizeCollector()
	{
		sizes = new LinkedHashMap();
	}
	
	public void addSize( String dir, long size )
	{
		sizes.put( dir, new Long( size ) );
	}
}
