package com.ixdaria.afc.msvm;

public class MSVMExpt$hyperVNotInstalled extends MSVMExpt
{
	/**
	 * The no-argument form uses an empty message.
	 */
	public MSVMExpt$hyperVNotInstalled()
	{
		this("");
	}
	
	public MSVMExpt$hyperVNotInstalled(String message)
	{
		super(message);
	}

	public MSVMExpt$hyperVNotInstalled(String message, Throwable ex)
	{
		super(message, ex);
	}
}
