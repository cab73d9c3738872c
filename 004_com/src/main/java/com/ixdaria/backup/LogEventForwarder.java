package com.ixdaria.backup;

/**
 * Event handler of the log entry
 */
public class LogEventForwarder extends LogEventHandler
{
	private final LogSource owner;

	public LogEventForwarder(LogSource owner)
	{
		this.owner = owner;
	}

	/**
	 * Each level is passed unchanged to the matching fire method of the owner's event source.
	 */
	public final void logInfo(ValueEvent event)
	{
		LogSource.getEvents(owner).fireLogInfoEvent(event);
	}

	public final void logWarn(ValueEvent event)
	{
		LogSource.getEvents(owner).fireLogWarnEvent(event);
	}

	/**
	 * Send out the log message
	 *
	 * @param event Event object that contains the log message
	 */
	public final void logError(ValueEvent event)
	{
		LogSource.getEvents(owner).fireLogErrorEvent(event);
	}
}
