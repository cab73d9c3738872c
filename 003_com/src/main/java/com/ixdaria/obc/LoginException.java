/*
 * Checked exception for login failures, with a default message when none is given, and access to
 * the shared resource bundle.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.ObcRes;

public class LoginException
	extends Exception
{
	private static ObcRes resources = BackupContext.getResources();

	public LoginException()
	{
		super("Unspecified login exception");
	}

	public LoginException(String msg)
	{
		super(msg);
	}

	static final ObcRes getResources()
	{
		return resources;
	}
}
