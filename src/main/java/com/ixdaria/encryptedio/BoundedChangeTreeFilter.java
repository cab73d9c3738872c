package com.ixdaria.encryptedio;

/**
 * The open backup file systems a resource monitor keeps, at most a given number.
 */
public class BoundedChangeTreeFilter extends ChangeTreeFilter
{
	public BoundedChangeTreeFilter(int capacity)
	{
		super(capacity);
	}
}
