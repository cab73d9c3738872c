package com.ixdaria.ani.util.nix;

/**
 * A file opened by the native code; address is its handle there, until closeFile.
 */
public class NixFileHandle
{
	public final long address;

	public NixFileHandle( long address )
	{
		this.address = address;
	}
}
