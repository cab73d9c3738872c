package com.ixdaria.obc;

/**
 * Raised by the replication (RPS) sender when a remote step fails; the message says which step.
 */
public class LocalizedException2 extends Exception
{
	/** The default texts; subclasses read their default message from them. */
	private static final ConfigDefaults messages = new ConfigDefaults();

	public LocalizedException2(String message)
	{
		super(message);
	}

	static final ConfigDefaults getMessages()
	{
		return messages;
	}
}
