package com.ixdaria.obc;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Hands on the bytes of the stream it wraps unchanged.
 */
public class PassthroughInputStream extends FilterInputStream
{
	public PassthroughInputStream(InputStream in)
	{
		super(in);
	}
}
