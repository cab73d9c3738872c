package com.ixdaria.afc.lotus;

public class LotusExpt$InvalidVM_64 extends LotusExpt
{
	public LotusExpt$InvalidVM_64()
	{
		this("This Lotus installation needs a 64-bit Java VM");
	}

	public LotusExpt$InvalidVM_64(String msg)
	{
		super(msg);
	}

	public LotusExpt$InvalidVM_64(String msg, Throwable t)
	{
		super(msg, t);
	}
}
