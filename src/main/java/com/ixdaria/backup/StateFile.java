package com.ixdaria.backup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * A file whose presence tells another process a state, such as "running" or "stop". With a
 * maximum age, a file left unchanged longer than that no longer counts as present, so a state
 * whose writer died goes stale.
 */
public class StateFile
{
	private final File file;
	private final long maxAge;

	public StateFile(File file)
	{
		this(file, 0L);
	}

	/**
	 * @param maxAge	milliseconds after its last change that the file still counts, 0 for always
	 */
	public StateFile(File file, long maxAge)
	{
		this.file = file;
		this.maxAge = maxAge;
	}

	public boolean isPresent()
	{
		if (!file.exists())
			return false;
		return maxAge <= 0L || System.currentTimeMillis() - file.lastModified() < maxAge;
	}

	/**
	 * Creates the file empty, or marks an existing one as changed now.
	 */
	public void touch() throws IOException
	{
		if (!file.exists())
			write("");
		else if (!file.setLastModified(System.currentTimeMillis()))
			throw new IOException("Cannot update " + file.getPath());
	}

	/**
	 * Replaces the file's content with the given text (UTF-8).
	 */
	public void write(String text) throws IOException
	{
		Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try
		{
			out.write(text);
		}
		finally
		{
			out.close();
		}
	}

	public void remove() throws IOException
	{
		if (file.exists() && !file.delete())
			throw new IOException("Cannot delete " + file.getPath());
	}
}
