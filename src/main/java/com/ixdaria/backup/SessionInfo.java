package com.ixdaria.backup;

import java.io.IOException;
import java.io.InputStream;

/**
 * The user's profile as fetched from the backup server for the session of an ObcConfig.
 */
public class SessionInfo extends ServerSettings
{
	public SessionInfo()
	{
	}

	/**
	 * Reads the profile the server sent (GetProfile reply).
	 */
	public SessionInfo(ObcConfig owner, InputStream in) throws IOException
	{
		super(owner);
		loadProfile(in);
	}
}
