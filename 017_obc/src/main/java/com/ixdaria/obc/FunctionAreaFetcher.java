/*
 * Fetches the current user's function-area settings from the server and parses them. The static
 * method is synchronized on the class, so only one fetch runs at a time.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.ActionLog;
import com.ixdaria.obc.core.ObcHome;
import com.ixdaria.obx.cxp.FunctionAreaSettingObc;

import java.io.IOException;
import java.io.InputStream;

public class FunctionAreaFetcher
{

	public FunctionAreaFetcher()
	{
	}

	public static synchronized FunctionAreaSettingObc fetchFunctionArea(ObcHome obh) throws CommandNotAllowedException, IOException
	{
		// Denied only when the home is unsupported and the platform is neither Windows nor Mac.
		if ( !obh.isSupported() && !Platform.IS_WINDOWS && !Platform.IS_MAC)
		{
			throw new CommandNotAllowedException();
		}
		UserInfo user = obh.getUser();
		String userName = user.getLoginName();
		String password = user.getPassword();
		InputStream in = null;
		GetFunctionAreaRequest req = new GetFunctionAreaRequest(obh,
										 userName,
										 password);
		ActionLog.log("GetFunctionArea", "Login: " + userName);
		try
		{
			in = req.send();
			return FunctionAreaSettingObc.getNewInstance(in);
		}
		catch (Throwable e)
		{
			// Any failure, parse errors included, is printed and returns null, so callers must
			// handle null; only the close in finally can still throw IOException.
			e.printStackTrace();
			return null;
		}
		finally
		{
			if (in!=null) in.close();
		}
	}

}
