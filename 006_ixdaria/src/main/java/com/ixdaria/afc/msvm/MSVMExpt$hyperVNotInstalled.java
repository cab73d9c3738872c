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
	
	public MSVMExpt$hyperVNotInstalled(String s)
	{
		super(s);
	}

	public MSVMExpt$hyperVNotInstalled(String s, Throwable ex)
	{
		super(s, ex);
	}
}
