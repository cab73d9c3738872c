package com.ixdaria.obc;

import com.ixdaria.obc.core.ObcHome;

/**
 * Asks for the settings a new backup set starts from (XML).
 */
public class GetDefaultBackupSetRequest extends HomeRequest
{
	public GetDefaultBackupSetRequest(ObcHome home, String loginName, String password)
	{
		super(home, "GetDefaultBackupSet", loginName, password);
	}
}
