/*
 * Passes each line a command writes, then its exit code, to every registered OutputListener, each
 * wrapped in a new ListenerEvent whose source is this object.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.ListenerEvent;

import java.util.Vector;

/**
 * Passes the lines of a command CommandRunner runs to its OutputListeners as they come.
 */
public class CommandOutput
{
	private final Vector listeners = new Vector();

	public void addListener(OutputListener listener)
	{
		listeners.addElement(listener);
	}

	public void removeListener(OutputListener listener)
	{
		listeners.removeElement(listener);
	}

	public void removeAllListeners()
	{
		listeners.removeAllElements();
	}

	/**
	 * CommandRunner calls this and error from separate reader threads, so listeners may be called
	 * concurrently.
	 */
	void output(String line)
	{
		for (int i = 0; i < listeners.size(); i++)
			((OutputListener) listeners.elementAt(i)).onOutput(new ListenerEvent(this, line));
	}

	void error(String line)
	{
		for (int i = 0; i < listeners.size(); i++)
			((OutputListener) listeners.elementAt(i)).onError(new ListenerEvent(this, line));
	}

	/**
	 * The event's value is the exit code, boxed as an Integer.
	 */
	void complete(int exitCode)
	{
		for (int i = 0; i < listeners.size(); i++)
			((OutputListener) listeners.elementAt(i)).onComplete(new ListenerEvent(this, Integer.valueOf(exitCode)));
	}
}
