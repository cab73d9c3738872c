package com.ixdaria.afc.msvm;

public class MSVMExpt$FailLoadNativeDll extends MSVMExpt
{
	/**
	 * The given path string becomes the exception message.
	 */
	public MSVMExpt$FailLoadNativeDll(String path)
	{
		super(path);
	}

	public MSVMExpt$FailLoadNativeDll(String safeCallException, Throwable obj)
	{
		super(safeCallException, obj);
	}
}
