package com.ixdaria.backup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Reads a folder as one tar stream (ChunkedTarStream), as the Windows image and cluster node
 * backups store their folders.
 */
public class BufferedFileStream extends FilterInputStream
{
	public BufferedFileStream(File folder, int bufferSize) throws FileNotFoundException
	{
		super(null);
		try
		{
			in = new ChunkedTarStream(folder, bufferSize);
		}
		catch (IOException e)
		{
			throw (FileNotFoundException) new FileNotFoundException(folder.getPath() + ": " + e.getMessage()).initCause(e);
		}
	}

	/** The size of the tar stream. */
	public long getLength()
	{
		return ((ChunkedTarStream) in).getTarSize();
	}
}
