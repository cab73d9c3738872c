package com.ixdaria.backup;

import com.ixdaria.encryptedio.NewTrialRequest;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.ui.UIResources;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The desktop's trial sign-up: the NewTrial request on the job context's engine context, with the
 * referral key. send reads the server's one-line reply and throws a refusal as an IOException with
 * the desktop's message for it (e.g. LOGIN_NAME_IS_USED gives NEW_TRIAL_ACCOUNT_EXIST).
 */
public class RegistrationRequest extends NewTrialRequest
{
	/** Each refusal the server replies and the key of its message. */
	private static final String[][] REFUSALS = {
		{ "LOGIN_NAME_IS_USED", "NEW_TRIAL_ACCOUNT_EXIST" },
		{ "FREE_TRIAL_NOT_ENABLED", "FREE_TRIAL_NOT_ENABLED" },
		{ "NO_TRIAL_HOME_AVAIL", "NO_TRIAL_HOME_AVAIL" },
		{ "SERVER_STOPPED", "SERVER_STOPPED" },
		{ "ENDS_WITH_DOT", "INVALID_USERNAME_END_WITH_DOT" },
		{ "CONTAIN_INVALID_CHARACTERS", "INVALID_USERNAME_WITH_INVALID_CHAR" },
		{ "KEY_USED", "REFERRAL_KEY_USED" } };

	private final String loginName;

	public RegistrationRequest(JobContext jobContext, String loginName, String password, String timeZone, String alias,
		String email, String language, String referralKey)
	{
		super(jobContext.getBackupContext(), loginName, password, timeZone, alias, email, language);
		initHttpClient(referralKey);
		this.loginName = loginName;
	}

	/**
	 * @return the server's reply, OK
	 */
	public InputStream send() throws IOException
	{
		String reply;
		BufferedReader in = new BufferedReader(new InputStreamReader(super.send()));
		try
		{
			reply = in.readLine();
		}
		finally
		{
			in.close();
		}
		if ("<Reply><OK/></Reply>".equals(reply))
		{
			return new ByteArrayInputStream(reply.getBytes());
		}
		String key = "NEW_TRIAL_ACCOUNT_NOT_CREATE";
		for (int i = 0; i < REFUSALS.length; i++)
		{
			if (("<Reply><" + REFUSALS[i][0] + "/></Reply>").equals(reply))
			{
				key = REFUSALS[i][1];
			}
		}
		throw new IOException(UIResources.resources.getMessage(key, new Object[] { loginName }));
	}
}
