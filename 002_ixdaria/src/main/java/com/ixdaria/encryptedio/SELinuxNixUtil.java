package com.ixdaria.encryptedio;

import java.util.StringTokenizer;

/**
 * Native-library variant (useLibrary is true) that adds SELinux security-context get and set.
 */
public class SELinuxNixUtil extends BaseNixUtil
{
	private boolean selinuxSupported = false;
	private boolean selinuxEnabled = false;

	public SELinuxNixUtil()
	{
		super(true);
		// Both probes run once, at construction.
		selinuxSupported = isSELinuxSupportedN();
		selinuxEnabled = isSELinuxEnabledN();
	}

	@Override
	public String getSecurityContext(String sFileName)
	{
		return getSecurityContextN(sFileName);
	}

	@Override
	public boolean setSecurityContext(String sFileName, String sContext)
	{
		//Check the sContext is valid string or not
		if ((sContext == null) || (sContext.equals(""))) { return false; }

		//Check if sContext is a properly format and valid string
		if (!isValidContext(sContext)) { return false; }

		return setSecurityContextN(sFileName, sContext);
	}

	/**
	 * Only the token count is checked, and StringTokenizer skips empty tokens: "u:r:t" passes,
	 * while "u::t" yields two tokens and fails.
	 */
	private boolean isValidContext(String sContext)
	{
		//A context is consisting of user:role:type
		StringTokenizer st = new StringTokenizer(sContext, ":");

		//The context should have at least 3 tokens
		if (st.countTokens() < 3)
		{
			return false;
		}
		return true;
	}
}
