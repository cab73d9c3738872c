package com.ixdaria.backup;

/**
 * The state of one backup session. The session id is taken from the time the session starts,
 * the way the client numbers its other new items. The session is over once it is stopped or
 * cancelled.
 */
public class BackupOptions implements Cloneable
{
	private final String id;

	private volatile boolean completed = false;

	public BackupOptions()
	{
		id = Long.toString(System.currentTimeMillis());
	}

	public String getId()
	{
		return id;
	}

	public String getSessionId()
	{
		return id;
	}

	public void stop()
	{
		completed = true;
	}

	public void cancel()
	{
		completed = true;
	}

	public boolean isCompleted()
	{
		return completed;
	}

	public boolean equals(Object obj)
	{
		return obj instanceof BackupOptions && ((BackupOptions) obj).id.equals(id);
	}

	public int hashCode()
	{
		return id.hashCode();
	}

	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.toString());
		}
	}
}
