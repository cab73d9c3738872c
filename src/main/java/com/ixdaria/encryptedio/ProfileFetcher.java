/*
 * Logs in with the context's credentials through GetProfileRequest and parses the reply with
 * CdpUtil. A server error becomes the matching login exception. Otherwise the profile is set on
 * the context and, unless the user's status is USER-REMOVED, saved to the profile file.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Fetches the user's profile from the server with the login of config.sys, sets it on the context
 * and keeps it in the profile file.
 */
public class ProfileFetcher
{
	private BackupContext context;

	public ProfileFetcher(BackupContext context)
	{
		this.context = context;
	}

	public void fetch() throws AddOnModulesExceededException, ClientTypeException, PasswordIncorrectException,
		ServerStoppedException, UserLockedException, UserNotExistException, UserQuotaExceededException,
		UserSuspendedException, IOException
	{
		ClientCredentials cc = context.getCredentials();
		String login = cc.getLoginName();
		ObcLog.log("GetProfile", "Login: " + login);
		InputStream in = new GetProfileRequest(context, login, cc.getPassword()).send();
		// A null stream means the request had no backup server to go to.
		if (in == null)
		{
			throw new IOException("[ProfileFetcher.fetch] No backup server is set");
		}
		CdpUtil cdp;
		try
		{
			cdp = new CdpUtil(context, in);
		}
		finally
		{
			// The stream is closed whether or not parsing succeeds.
			in.close();
		}
		// Errors are checked before setProfile, so a failed login leaves the context's profile as
		// it was.
		checkError(cdp.getError());
		// The context gets the profile even for a removed user; only the saving below is skipped.
		context.setProfile(cdp);

		// A removed user's profile is not kept.
		if ("USER-REMOVED".equals(cdp.getStatus()))
		{
			return;
		}
		File profile = context.getProfileFile();
		// getParentFile is null for a bare file name, which then needs no folder made.
		if (profile.getParentFile() != null)
		{
			profile.getParentFile().mkdirs();
		}
		cdp.saveProfile(profile);
	}

	/**
	 * Throws the login exception of the server's error; an error it does not know is an IOException.
	 */
	private static void checkError(String error) throws AddOnModulesExceededException, ClientTypeException,
		PasswordIncorrectException, ServerStoppedException, UserLockedException, UserNotExistException,
		UserQuotaExceededException, UserSuspendedException, IOException
	{
		// An empty error string means success.
		if ("".equals(error))
		{
			return;
		}
		if ("CLIENT_TYPE_INCORRECT".equals(error))
		{
			throw new ClientTypeException(error);
		}
		// This is a prefix match: any error that begins with PASSWORD_INCORRECT, whatever follows,
		// becomes PasswordIncorrectException.
		if (error.startsWith("PASSWORD_INCORRECT"))
		{
			throw new PasswordIncorrectException(error);
		}
		if ("USER_NOT_EXIST".equals(error))
		{
			throw new UserNotExistException(error);
		}
		if ("USER_SUSPENDED".equals(error))
		{
			throw new UserSuspendedException(error);
		}
		if ("USER_LOCKED".equals(error))
		{
			throw new UserLockedException(error);
		}
		if ("SERVER_STOPPED".equals(error))
		{
			throw new ServerStoppedException(error);
		}
		if ("USER_QUOTA_EXCEEDED".equals(error))
		{
			throw new UserQuotaExceededException(error);
		}
		if ("ADD_ON_MODULES_QUOTA_EXCEEDED".equals(error))
		{
			throw new AddOnModulesExceededException(error);
		}
		throw new IOException("[ProfileFetcher.fetch] " + error);
	}
}
