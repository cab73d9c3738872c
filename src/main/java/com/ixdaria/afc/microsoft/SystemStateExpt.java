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

	public static class SystemStateNotAvailable extends SystemStateExpt
	{

		public SystemStateNotAvailable()
		{
			// The default message is looked up in the SystemStateExpt resource under NOT_SYS_STATE_OS.
			this(SystemStateExpt.getResource().getMessage(SystemStateRes.NOT_SYS_STATE_OS));
		}

		public SystemStateNotAvailable(String excpMsg)
		{
			super(excpMsg);
		}

		public SystemStateNotAvailable(String excpMsg, Throwable th) {
			super(excpMsg, th);
		}


	}
}
