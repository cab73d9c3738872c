/*
 * Checked exception carrying a message only; callers must catch or declare it.
 */
package com.ixdaria.encryptedio;

public class ShadowProtectNotAvailableException extends Exception
{
	public ShadowProtectNotAvailableException(String message)
	{
		super(message);
	}
}
