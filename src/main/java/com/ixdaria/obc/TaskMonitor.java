package com.ixdaria.obc;

/**
 * Follows a long task (a delta merge or build): its start and end, the file being worked on,
 * errors, and listeners kept for the length of the task.
 */
public interface TaskMonitor
{
	public void beginTask(String name);

	public void endTask(String name);

	public void beginFile(String path);

	public void endFile(String path);

	public void reportError(Exception e);

	public void addListener(TaskListener listener);

	public void removeListener(TaskListener listener);
}
