/*
 * Callback that receives one parsed size for each path.
 */
package com.ixdaria.backup;

interface SizeListener
{
	void addSize( String dir, long size );
}
