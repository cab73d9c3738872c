package com.ixdaria.afc.event;

/**
 * A message an event carries with its cause, the detail a log writes after the message.
 */
public class EventMessage
{
	private final String message;

	private final String cause;

	public EventMessage(String message, String cause)
	{
		this.message = message;
		this.cause = cause;
	}

	public String getMessage()
	{
		return message;
	}

	public String getCause()
	{
		return cause;
	}
}
