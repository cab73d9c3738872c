/*
 * A checked exception that holds only a message; callers must catch or declare it.
 */
package com.ixdaria.obc;

public class ShadowProtectNotInstalledException extends Exception
{
	public ShadowProtectNotInstalledException(String message)
	{
		super(message);
	}
}
