package com.ixdaria.obc;

class NoCancelCheck implements CancelCheck
{
	public boolean isCancelled()
	{
		return false;
	}
}
