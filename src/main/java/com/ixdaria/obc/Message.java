package com.ixdaria.obc;

/**
 * A log line waiting in a MessageChannel's queue.
 */
public class Message
{
	private final String text;

	public Message(String text)
	{
		this.text = text;
	}

	public String toString()
	{
		return text;
	}
}
