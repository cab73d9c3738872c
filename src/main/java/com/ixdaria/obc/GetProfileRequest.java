package com.ixdaria.obc;

import com.ixdaria.obc.core.ObcHome;

/**
 * Asks for the user's profile; a profile name, when given, goes as ACTION_TYPE.
 */
public class GetProfileRequest extends HomeRequest
{
	public GetProfileRequest(ObcHome home, String loginName, String password, String profileName)
	{
		super(home, "GetProfile", loginName, password);
		if (profileName != null) addHeader("ACTION_TYPE", profileName);
	}
}
