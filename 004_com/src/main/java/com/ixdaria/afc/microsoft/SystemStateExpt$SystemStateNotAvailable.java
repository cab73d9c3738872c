package com.ixdaria.afc.microsoft;

public class SystemStateExpt$SystemStateNotAvailable extends SystemStateExpt
{

	public SystemStateExpt$SystemStateNotAvailable()
	{
		// The default message is looked up in the SystemStateExpt resource under NOT_SYS_STATE_OS.
		this(SystemStateExpt.getResource().getMessage(SystemStateRes.NOT_SYS_STATE_OS));
	}

	public SystemStateExpt$SystemStateNotAvailable(String excpMsg)
	{
		super(excpMsg);
	}
	
	public SystemStateExpt$SystemStateNotAvailable(String excpMsg, Throwable th) {
		super(excpMsg, th);
	}
	
	
}
