package com.ixdaria.afc.lotus;

public class LotusExpt$NotesNotInstalled extends LotusExpt
{
	public LotusExpt$NotesNotInstalled()
	{
		this("Lotus Notes cannot be found on this computer!");
	}

	public LotusExpt$NotesNotInstalled(String msg)
	{
		super(msg);
	}

	public LotusExpt$NotesNotInstalled(String msg, Throwable t)
	{
		super(msg, t);
	}
}
