package com.ixdaria.obc;

/**
 * The session a file set's jobs run in, with the file store that keeps its state on disk.
 */
public class FileBackedSession
{
	private final FileStore session;

	public FileBackedSession(FileStore session)
	{
		this.session = session;
	}

	public FileStore getSession()
	{
		return session;
	}
}
