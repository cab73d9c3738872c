package com.ixdaria.afc.lotus;

public class LotusExpt extends Exception
{
	public LotusExpt()
	{
		super("Unspecified Lotus exception");
	}

	public LotusExpt(String msg)
	{
		super(msg);
	}

	/**
	 * The cause's message is appended to msg; the cause itself is not kept.
	 */
	public LotusExpt(String msg, Throwable t)
	{
		super(msg + " " + t.getMessage());
	}
}
