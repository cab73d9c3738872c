package com.ixdaria.obc;

import java.io.OutputStream;

/**
 * A stream RedoManager keeps open for a path: an output stream or a random access file, with the
 * time (offset) to set as the file's last-modified time when the stream is closed; 0 sets none.
 */
public class OffsetTarget
{
	private final Object target;
	private long offset = 0;

	public OffsetTarget(Object target)
	{
		this.target = target;
	}

	public final Object getTarget()
	{
		return this.target;
	}

	public final Object getStream()
	{
		return this.target;
	}

	public final long getOffset()
	{
		return this.offset;
	}

	public final boolean isOutputStream()
	{
		return this.target instanceof OutputStream;
	}

	public final boolean isVdaStream()
	{
		return this.target instanceof RandomAccessStore;
	}
}
