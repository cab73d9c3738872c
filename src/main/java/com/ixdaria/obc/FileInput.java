package com.ixdaria.obc;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a local file for a backup. With throttling on, the reads keep to the rate of the shared
 * read throttle (no limit until one is set with its delay).
 */
public class FileInput extends FileInputStream
{
	/** The rate all throttled file reads share. */
	public static final ProgressTracker readThrottle = ProgressTracker.create();

	private boolean throttled = false;

	public FileInput(String fileName) throws FileNotFoundException
	{
		super(fileName);
	}

	public void enableThrottling()
	{
		throttled = true;
	}

	/** Reads stay plain Java reads: no native reader is loaded on this system. */
	public void disableNative()
	{
	}

	public int read() throws IOException
	{
		int b = super.read();
		if (throttled && b != -1)
			readThrottle.setLimit(1);
		return b;
	}

	public int read(byte[] buf, int off, int len) throws IOException
	{
		int read = super.read(buf, off, len);
		if (throttled && read > 0)
			readThrottle.setLimit(read);
		return read;
	}
}
