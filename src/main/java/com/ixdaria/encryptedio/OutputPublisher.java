package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.ListenerEvent;

import java.util.Vector;

/**
 * Passes the lines of a command CommandRunner runs to its LogListeners: output lines as
 * information, error lines as errors.
 */
public class OutputPublisher extends CommandOutput
{
	private final Vector loggers = new Vector();

	public void addListener(LogListener listener)
	{
		loggers.addElement(listener);
	}

	public void removeListener(LogListener listener)
	{
		loggers.removeElement(listener);
	}

	void output(String line)
	{
		super.output(line);
		for (int i = 0; i < loggers.size(); i++)
			((LogListener) loggers.elementAt(i)).logInfo(new ListenerEvent(this, line));
	}

	void error(String line)
	{
		super.error(line);
		for (int i = 0; i < loggers.size(); i++)
			((LogListener) loggers.elementAt(i)).logError(new ListenerEvent(this, line));
	}
}
