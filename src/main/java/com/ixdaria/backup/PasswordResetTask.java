package com.ixdaria.backup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Asks the backup server to reset the password of a login name and mail the new one to the
 * user (ResetPassword request). The login name alone identifies the account; the password sent
 * is the literal "dummy".
 */
public class PasswordResetTask extends AbstractRemoteRequest
{
	public PasswordResetTask(ObcConfig config, String loginName)
	{
		super(loginName, "dummy", config);
	}

	public final String getRequestUrl()
	{
		return config.getPlatform().getServicePath() + "ResetPassword." + AppConstants.REQUEST_EXT + getQueryString();
	}

	/**
	 * Sends the request. A reply other than "<Reply><OK/></Reply>" is thrown with the reply as
	 * its message.
	 */
	public final void send() throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(openStream(), "UTF-8"));
		String line;
		try
		{
			line = reader.readLine();
		}
		finally
		{
			reader.close();
		}
		if (!"<Reply><OK/></Reply>".equals(line))
			throw new IOException(line);
	}
}
