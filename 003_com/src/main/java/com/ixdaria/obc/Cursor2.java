/*
 * Mutable position holder pairing an int index with a long offset.
 */
package com.ixdaria.obc;

public final class Cursor2
{
	public int index = 0;
	public long offset = 0;

	public Cursor2()
	{
	}
}
