package com.ixdaria.obc.core;

/**
 * The options of a backup run's session, as RunBackupSet takes them from its context: the session
 * flag tells whether the time stamps of the run's messages carry the time as well as the date.
 */
public class SessionOptions
{
	private final boolean sessionFlag;

	public SessionOptions(boolean sessionFlag)
	{
		this.sessionFlag = sessionFlag;
	}

	public boolean isSessionFlag()
	{
		return sessionFlag;
	}
}
