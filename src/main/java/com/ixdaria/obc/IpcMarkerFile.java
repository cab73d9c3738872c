package com.ixdaria.obc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A file another process looks at to tell what this one is doing (running, stop asked, ...). With
 * a timeout the mark holds only while it has been touched within that time.
 */
public class IpcMarkerFile
{
	private final File file;

	private final long timeout;

	public IpcMarkerFile(File file)
	{
		this(file, -1L);
	}

	public IpcMarkerFile(File file, long timeout)
	{
		this.file = file;
		this.timeout = timeout;
	}

	public boolean exists()
	{
		return file.exists();
	}

	public boolean isHeld()
	{
		if (!file.exists())
			return false;
		return timeout < 0 || System.currentTimeMillis() - file.lastModified() < timeout;
	}

	public boolean isActive()
	{
		return isHeld();
	}

	public void touch() throws IOException
	{
		if (!file.exists())
			file.createNewFile();
		file.setLastModified(System.currentTimeMillis());
	}

	public void write(String text) throws IOException
	{
		FileOutputStream out = new FileOutputStream(file);
		try
		{
			out.write(text.getBytes("UTF-8"));
		}
		finally
		{
			out.close();
		}
	}

	public void write() throws IOException
	{
		write("");
	}

	public void writeMarker(String text) throws IOException
	{
		write(text);
	}

	public void release() throws IOException
	{
		if (file.exists() && !file.delete())
			throw new IOException("Cannot delete " + file.getPath());
	}

	public void delete() throws IOException
	{
		release();
	}

	public void close() throws IOException
	{
		release();
	}
}
