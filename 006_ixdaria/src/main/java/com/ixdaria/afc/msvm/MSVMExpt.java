/*
 * Checked exceptions for the native VM backup layer; the nested types separate a refused platform
 * (FailLoadNativeDll), a failed library load (UnableToLoadLibrary) and hyperVNotInstalled.
 */
package com.ixdaria.afc.msvm;

public class MSVMExpt extends Exception
{
	public MSVMExpt()
	{
		super("Unspecified Exchange exception");
	}

	public MSVMExpt(String message)
	{
		super(message);
	}
	
	public MSVMExpt(String message, Throwable ex)
	{
		// The cause only adds its message text, joined by a space; the Throwable itself is not
		// passed to Exception, so getCause returns null.
		super(message + " " + ex.getMessage());
	}

	public static class FailLoadNativeDll extends MSVMExpt
	{
		public FailLoadNativeDll(String path)
		{
			super(path);
		}

		public FailLoadNativeDll(String message, Throwable ex)
		{
			super(message, ex);
		}
	}

	public static class UnableToLoadLibrary extends MSVMExpt
	{
		public UnableToLoadLibrary(String msg)
		{
			super(msg);
		}

		public UnableToLoadLibrary(String msg, Throwable ex)
		{
			super(msg, ex);
		}
	}

	public static class hyperVNotInstalled extends MSVMExpt
	{
		public hyperVNotInstalled()
		{
			this("");
		}

		public hyperVNotInstalled(String message)
		{
			super(message);
		}

		public hyperVNotInstalled(String message, Throwable ex)
		{
			super(message, ex);
		}
	}
}
