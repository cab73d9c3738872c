package com.ixdaria.backup;

/**
 * Fetches the user's profile from the backup server (GetProfile request). The reply is the profile
 * document, or "<ROOT><USER ERROR="..."/></ROOT>" when the login is refused.
 */
public class GetProfileRequest extends AbstractRemoteRequest
{
	public GetProfileRequest(ObcConfig config, String loginName, String password)
	{
		super(loginName, password, config);
	}

	public final String getRequestUrl()
	{
		return config.getPlatform().getServicePath() + "GetProfile." + AppConstants.REQUEST_EXT + getQueryString();
	}
}
