package com.ixdaria.encryptedio;

/**
 * Payload of EventDispatcher.onMessage: a message, its detail and its level.
 */
public class ProgressUpdateEvent
{
	public String message;
	public String detail;
	public int level;

	public String getMessage()
	{
		return message;
	}
}
