package com.ixdaria.obc;

import com.ixdaria.obc.core.ObcHome;

/**
 * Asks which function areas of the client the user may see and use (XML).
 */
public class GetFunctionAreaRequest extends HomeRequest
{
	public GetFunctionAreaRequest(ObcHome home, String loginName, String password)
	{
		super(home, "GetFunctionArea", loginName, password);
	}
}
