/*
 * Checked exception carrying the message of a failed native library load.
 */
package com.ixdaria.afc.vmware;

public class VMwareLoadNativeLibraryException extends Exception
{
	public VMwareLoadNativeLibraryException(String emsg)
	{
		super(emsg);
	}
}
