package com.ixdaria.afc.lotus;

public class LotusExpt$InvalidNotesIni extends LotusExpt
{
	/**
	 * The path of the rejected notes.ini is the message.
	 */
	public LotusExpt$InvalidNotesIni(String notesIniPath)
	{
		super(notesIniPath);
	}

	public LotusExpt$InvalidNotesIni(String msg, Throwable t)
	{
		super(msg, t);
	}
}
