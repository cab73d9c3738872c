package com.ixdaria.obc;

import com.ixdaria.obc.core.ObcHome;

/**
 * Asks whether the login name has an account: &lt;Reply&gt;&lt;OK/&gt;&lt;/Reply&gt; or &lt;Reply&gt;&lt;NO_SUCH_USER/&gt;&lt;/Reply&gt;.
 */
public class CheckUserRequest extends HomeRequest
{
	public CheckUserRequest(ObcHome home, String loginName)
	{
		super(home, "CheckUser", loginName, "");
	}
}
