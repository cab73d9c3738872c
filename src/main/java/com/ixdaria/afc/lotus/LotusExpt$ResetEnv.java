package com.ixdaria.afc.lotus;

public class LotusExpt$ResetEnv extends LotusExpt
{
	public LotusExpt$ResetEnv()
	{
		this("The Lotus environment has changed; please restart the application");
	}

	public LotusExpt$ResetEnv(String msg)
	{
		super(msg);
	}

	public LotusExpt$ResetEnv(String msg, Throwable t)
	{
		super(msg, t);
	}
}
