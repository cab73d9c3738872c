package com.ixdaria.obc;

/**
 * Reaches the settings tree of the user logged in to this client.
 */
public class TreeUtil
{
	/** The root of the current user's settings (see ServerMode), null before a login. */
	public static final RemoteFileEntry getCurrentRootNode()
	{
		BackupContext context = ServerMode.getContext();
		return context == null ? null : context.getRemoteEntry();
	}
}
