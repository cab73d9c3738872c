package com.ixdaria.obc.core;

import com.ixdaria.net.ConnectionSettings;
import com.ixdaria.obc.ResourceMessages;

/**
 * What a backup set's requests to the log server go by: the server's address, the user's
 * password, the stub paths and the messages.
 */
public class CoreConfig
{
	private static final ServerPaths serverPaths = new ServerPaths();

	private static final ResourceMessages messages = new ResourceMessages("ObcCoreRes");

	private final ConnectionSettings settings;

	private final String password;

	public CoreConfig(ConnectionSettings settings, String password)
	{
		this.settings = settings;
		this.password = password;
	}

	/**
	 * The backup server of the context's config.sys, with the given password.
	 */
	public CoreConfig(BackupContext context, String password)
	{
		this(new ConnectionSettings(context.getServerAddress(), null, null), password);
	}

	public ConnectionSettings getSettings()
	{
		return settings;
	}

	public String getPassword()
	{
		return password;
	}

	public static ServerPaths getServerPaths()
	{
		return serverPaths;
	}

	public static ResourceMessages getMessages()
	{
		return messages;
	}
}
