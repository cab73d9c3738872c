/*
 * Discards everything written; flush and close do nothing, and writing after close is still
 * accepted.
 */
package com.ixdaria.backup;

import java.io.OutputStream;

public class NullOutputStream extends OutputStream
{
	@Override
	public void write(int b)
	{
	}
	
	@Override
	public void write(byte b[])
	{
	}
	
	@Override
	public void write(byte b[], int offset, int length)
	{
	}
	
	@Override
	public void flush()
	{
	}
	
	@Override
	public void close()
	{
	}
}
