package com.ixdaria.afc.lotus;

public class LotusExpt$InvalidVM extends LotusExpt
{
	public LotusExpt$InvalidVM()
	{
		this("This Lotus installation needs a 32-bit Java VM");
	}

	public LotusExpt$InvalidVM(String msg)
	{
		super(msg);
	}

	public LotusExpt$InvalidVM(String msg, Throwable t)
	{
		super(msg, t);
	}
}
