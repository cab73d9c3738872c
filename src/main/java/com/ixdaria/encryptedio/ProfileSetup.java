package com.ixdaria.encryptedio;

import com.ixdaria.obc.core.BackupContext;

import java.io.IOException;

/**
 * Makes the context's profile current before a tool looks up its backup sets: fetches it anew from
 * the server, as ProfileFetcher does.
 */
public class ProfileSetup extends ProfileFetcher
{
	public ProfileSetup(BackupContext context)
	{
		super(context);
	}

	public void prepare() throws AddOnModulesExceededException, ClientTypeException, PasswordIncorrectException,
		ServerStoppedException, UserLockedException, UserNotExistException, UserQuotaExceededException,
		UserSuspendedException, IOException
	{
		fetch();
	}
}
