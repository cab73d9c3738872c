package com.ixdaria.afc.lotus;

public class LotusExpt$DominoNotInstalled extends LotusExpt
{
	public LotusExpt$DominoNotInstalled()
	{
		this("Lotus Domino cannot be found on this computer!");
	}

	public LotusExpt$DominoNotInstalled(String msg)
	{
		super(msg);
	}

	public LotusExpt$DominoNotInstalled(String msg, Throwable t)
	{
		super(msg, t);
	}
}
