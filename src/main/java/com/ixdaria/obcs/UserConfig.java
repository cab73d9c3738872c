package com.ixdaria.obcs;

import java.io.File;

/**
 * The user's logon settings, config/config.sys of the user's home.
 */
public class UserConfig extends com.ixdaria.backup.ConfigurationFile
{
	public UserConfig(File file)
	{
		super(file);
	}

	public String getLoginName()
	{ return getId(); }

	public String getBackupServer()
	{ return getHost(); }
}
