/*
 * A checked login error with a fixed default message; it also exposes one shared resource bundle.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.ObcRes;

public class LoginException
extends Exception
{
	private static ObcRes resources = ObcConfig.getRes();
	
	public LoginException()
	{
		super( "Unspecified login exception" );
	}
	public LoginException (String pExceptionMessage)
	{
		super (pExceptionMessage);
	}
	
	final static ObcRes getResources() {
		return resources;
	}

}
