/*
 * Wraps any object with a mutable reusable flag and timestamp, and tests whether the payload is an
 * OutputStream or a BlockRandomAccessFile. The one-argument constructor marks the holder reusable
 * and stamps it with the current time in milliseconds.
 */
package com.ixdaria.backup;

import java.io.OutputStream;

public class ObjectHolder
{
	private Object payload;
	private boolean reusable;
	private long timestamp;

	public ObjectHolder(Object payload)
	{
		this(payload, true, System.currentTimeMillis());
	}

	public ObjectHolder(Object payload, boolean reusable, long timestamp)
	{
		this.payload = payload;
		this.reusable = reusable;
		this.timestamp = timestamp;
	}

	public final Object getPayload()
	{
		return this.payload;
	}

	public final boolean isOutputStream() {
		return this.payload instanceof OutputStream;
	}

	public final boolean isBlockRandomAccessFile() {
		return this.payload instanceof BlockRandomAccessFile;
	}

	public final boolean isReusable() {
		return this.reusable;
	}

	public final void setReusable(boolean reusable) {
		this.reusable = reusable;
	}

	public final long getTimestamp() {
		return this.timestamp;
	}

	public final void setTimestamp(long ts) {
		this.timestamp = ts;
	}
}
