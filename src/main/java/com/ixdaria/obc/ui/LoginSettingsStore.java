package com.ixdaria.obc.ui;

import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.obc.core.JobContext;

/**
 * The configuration file of the running client, where the login details are kept; null before a
 * job context is set.
 */
public class LoginSettingsStore
{
	public static ConfigurationFile load()
	{
		JobContext jobContext = ProductContext.getJobContext();
		if (jobContext == null)
		{
			return null;
		}
		return jobContext.getConfigurationFile();
	}

	public static ConfigurationFile getConfiguration()
	{
		return load();
	}

	public static ConfigurationFile getConfig()
	{
		return load();
	}
}
