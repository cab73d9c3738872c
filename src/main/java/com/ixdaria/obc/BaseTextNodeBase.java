package com.ixdaria.obc;

import java.io.IOException;

/**
 * An I/O failure of a backup file operation that carries only its message text.
 */
public class BaseTextNodeBase extends IOException
{
	public BaseTextNodeBase(String message)
	{
		super(message);
	}
}
