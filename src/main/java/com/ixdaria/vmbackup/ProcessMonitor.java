package com.ixdaria.vmbackup;

import com.ixdaria.afc.event.ListenerEvent;

import java.util.ArrayList;

/**
 * Passes what a process started by ProcessExecutor writes, and its end, to the listeners added.
 */
public class ProcessMonitor
{
	private ArrayList listeners = new ArrayList();

	public synchronized void addListener(ProcessEventAdapter l)
	{
		listeners.add(l);
	}

	public synchronized void removeListener(ProcessEventAdapter l)
	{
		listeners.remove(l);
	}

	private synchronized ProcessEventAdapter[] getListeners()
	{
		return (ProcessEventAdapter[]) listeners.toArray(new ProcessEventAdapter[listeners.size()]);
	}

	public void fireInfo(String line)
	{
		ProcessEventAdapter[] l = getListeners();
		for (int i = 0; i < l.length; i++)
			l[i].onInfo(new ListenerEvent(this, line));
	}

	public void fireError(String line)
	{
		ProcessEventAdapter[] l = getListeners();
		for (int i = 0; i < l.length; i++)
			l[i].onError(new ListenerEvent(this, line));
	}

	/** A line the process wrote, passed on as information. */
	public void notifyOutput(String line)
	{
		fireInfo(line);
	}

	public void fireFinish(String msg)
	{
		ProcessEventAdapter[] l = getListeners();
		for (int i = 0; i < l.length; i++)
			l[i].onFinish(new ListenerEvent(this, msg));
	}
}
