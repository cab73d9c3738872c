package com.ixdaria.afc.microsoft;

public class SystemStateExpt extends Exception
{
	/**
	 * Shared bundle for the default messages of the subclasses.
	 */
	private static final SystemStateRes resource = new SystemStateRes();

	public SystemStateExpt()
	{
		super("Unspecified System State exception");
	}

	public SystemStateExpt(String msg)
	{
		super(msg);
	}

	/**
	 * The cause's message is appended to msg; the cause itself is not kept.
	 */
	public SystemStateExpt(String msg, Throwable t)
	{
		super(msg + " " + t.getMessage());
	}

	static SystemStateRes getResource()
	{
		return resource;
	}
}
