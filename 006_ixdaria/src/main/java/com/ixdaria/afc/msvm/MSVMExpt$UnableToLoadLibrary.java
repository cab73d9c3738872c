package com.ixdaria.afc.msvm;

public class MSVMExpt$UnableToLoadLibrary extends MSVMExpt
{
	public MSVMExpt$UnableToLoadLibrary(String msg)
	{
		super(msg);
	}
	
	/**
	 * The message is msg, a space, then the cause's message.
	 */
	public MSVMExpt$UnableToLoadLibrary(String msg, Throwable ex)
	{
		super(msg, ex);
	}
}
