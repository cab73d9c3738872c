package com.ixdaria.obc.core.bset.file;

public class ShadowExpt extends RuntimeException
{
	public ShadowExpt(String message)
	{
		super(message);
	}
}
