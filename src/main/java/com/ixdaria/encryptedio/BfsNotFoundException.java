package com.ixdaria.encryptedio;

/** An entry the index does not hold: a store error that the index updates note and go past. */
public class BfsNotFoundException extends BfsStoreException
{
	public BfsNotFoundException(String message)
	{
		super(message);
	}
}
