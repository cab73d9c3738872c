package com.ixdaria.backup;

import java.io.IOException;
import java.io.InputStream;

/**
 * Asks the backup server which function areas of the client the user may see and use
 * (GetFunctionArea request). The reply is the function area settings document.
 */
public class GetFunctionAreaRequest extends AbstractRemoteRequest
{
	public GetFunctionAreaRequest(ObcConfig config, String loginName, String password)
	{
		super(loginName, password, config);
	}

	public final String getRequestUrl()
	{
		return config.getPlatform().getServicePath() + "GetFunctionArea." + AppConstants.REQUEST_EXT + getQueryString();
	}

	public final InputStream send() throws IOException
	{
		return openStream();
	}
}
