package com.ixdaria.backup;

/**
 * Thrown when a ShadowProtect operation fails.
 */
public class ShadowProtectException2 extends Exception
{
	public ShadowProtectException2()
	{
		// The no-argument form uses a fixed generic message.
		super("Unspecified ShadowProtect exception");
	}
	public ShadowProtectException2(String msg)
	{
		super(msg);
	}
}
