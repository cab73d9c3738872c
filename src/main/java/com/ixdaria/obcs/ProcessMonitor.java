/*
 * ProcessLauncher's reader threads call fireInfo and fireError for each line, and its waiter
 * thread calls fireFinished at the end, so listeners can be called from several threads at once.
 */
package com.ixdaria.obcs;

import java.util.ArrayList;

/**
 * Passes what a launched process writes, and its end, to the listeners added.
 */
public class ProcessMonitor
{
	private ArrayList listeners = new ArrayList();

	public synchronized void addListener(ProcessListener l)
	{ listeners.add(l); }

	public synchronized void removeListener(ProcessListener l)
	{ listeners.remove(l); }

	/**
	 * Copies the list under the lock, so the fire loops run without holding it, and an add or
	 * remove during a pass does not change that pass.
	 */
	private synchronized ProcessListener[] getListeners()
	{ return (ProcessListener[]) listeners.toArray(new ProcessListener[listeners.size()]); }

	void fireInfo(String line)
	{
		ProcessListener[] l = getListeners();
		for (int i = 0; i < l.length; i++)
		{ l[i].logInfo(new ProcessOutput(line)); }
	}

	void fireError(String line)
	{
		ProcessListener[] l = getListeners();
		for (int i = 0; i < l.length; i++)
		{ l[i].logError(new ProcessOutput(line)); }
	}

	void fireFinished(String msg)
	{
		ProcessListener[] l = getListeners();
		for (int i = 0; i < l.length; i++)
		{ l[i].onFinished(new ProcessOutput(msg)); }
	}
}
