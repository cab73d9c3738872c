package com.ixdaria.encryptedio;

/**
 * The folders a backup set's index has refreshed lately, at most a given number.
 */
public class LruCache extends ChangeTreeFilter
{
	public LruCache(int capacity)
	{
		super(capacity);
	}
}
