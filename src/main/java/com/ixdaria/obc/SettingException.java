/*
 * A checked exception that holds only a message; callers must catch or declare it.
 */
package com.ixdaria.obc;

public class SettingException extends Exception
{
	public SettingException(String message)
	{
		super(message);
	}
}
