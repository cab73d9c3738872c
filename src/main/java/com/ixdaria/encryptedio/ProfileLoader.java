package com.ixdaria.encryptedio;

import com.ixdaria.backup.Logger;
import com.ixdaria.obc.core.BackupContext;

/**
 * The profile loader of com.ixdaria.backup under the name and members these callers use: load()
 * fetches the user's profile from the backup server and sets it on the user's context.
 */
public class ProfileLoader extends com.ixdaria.backup.ProfileLoader
{
	public ProfileLoader(BackupContext context)
	{
		super(context, new Logger());
	}

	public void load() throws Exception
	{
		loadProfile();
	}
}
