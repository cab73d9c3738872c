package com.ixdaria.backup;

import com.ixdaria.afc.lotus.LotusExpt;

/** A Lotus exception carrying a message and a cause. */
public class LotusErrorException extends LotusExpt
{
	/**
	 * Passes the message and the cause to LotusExpt unchanged.
	 */
	public LotusErrorException(String message, Throwable cause )
	{
		super(message, cause);
	}
}
