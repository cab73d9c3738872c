package com.ixdaria.obc;

/**
 * A PayloadEvent fired by an event dispatcher to its listeners. The payload is a FileEvent, a
 * message, a size, an exception and so on, which each listener casts to what it expects.
 */
public class LogEvent extends PayloadEvent
{
	public LogEvent(Marker3 source, Object payload)
	{
		super(source, payload);
	}

	public final Object getData()
	{
		return getPayload();
	}
}
