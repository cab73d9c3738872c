/*
 * A load callback whose default onLoad does nothing.
 */
package com.ixdaria.backup;

public class IndexLoadListener
{
	public void onLoad()
	{
	}
}
