/*
 * Contract for a readable stream that reports progress, bytes transferred against a total and
 * elapsed time, and that can be flushed.
 */
package com.ixdaria.obc;

import java.io.IOException;

public interface ThrottledStream
{
	public int readChunk(byte[] buf, int offset, int len) throws IOException;

	public int readBuffer(byte[] buf) throws IOException;

	public float getProgress();

	public long getBytesTransferred();

	public long getBytesTotal();
	
	public void flushStream() throws IOException;

	public long getElapsedTime();
}
