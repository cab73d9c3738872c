package com.ixdaria.obc.core.bset.file;

public class ShadowExpt extends Exception
{
	public ShadowExpt(String message)
	{
		super(message);
	}
}
