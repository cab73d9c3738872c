package com.ixdaria.backup;

/**
 * Asks the backup server for a trial account (NewTrial request). The reply is one line,
 * "<Reply><OK/></Reply>" or the reason, e.g. "<Reply><LOGIN_NAME_IS_USED/></Reply>".
 */
public class TrialRequest extends AbstractRemoteRequest
{
	public TrialRequest(ObcConfig config, String loginName, String email, String password, String fullName,
		String organization, String country)
	{
		super(loginName, password, config);
		setParameter("EMAIL", email);
		setParameter("ALIAS", fullName);
		setParameter("ORGANIZATION", organization);
		setParameter("COUNTRY", country);
	}

	/**
	 * The home on the server to create the account in.
	 */
	public final void setTrialHome(String trialHome)
	{
		setParameter("TRIAL_HOME", trialHome);
	}

	public final String getRequestUrl()
	{
		return config.getPlatform().getServicePath() + "NewTrial." + AppConstants.REQUEST_EXT + getQueryString();
	}
}
