package com.ixdaria.backup;

import java.io.IOException;

/**
 * A source of upload data read chunk by chunk, with a checksum and progress over what was read.
 */
public interface ChunkSource
{
	public int read(byte[] dest, int offset, int length) throws IOException;

	public int readBuffer(byte[] dest) throws IOException;

	public long getChecksum();

	public void close() throws IOException;

	public float getProgress();

	public long getBytesRead();

	public long getPosition();
}
