/*
 * Writes a directory tree into an archive on a worker thread. `run` opens an archive output on the
 * archiver's target, sets format 2, marks the archiver started and recurses from its source
 * directory. The output is closed even on failure, and an `IOException` is stored on the archiver
 * rather than thrown.
 */
package com.ixdaria.obc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes a directory tree into the archive of an <b>ArchiveWriter</b>.
 */
class FileTreeWriter implements Runnable
{
	private final ArchiveWriter archiver;

	/**
	 * @param _archiver  
	 */
	FileTreeWriter(ArchiveWriter _archiver)
	{
		archiver = _archiver;
	}

	/**
	 * `length` is the number of leading path characters to strip. `run` passes the source path
	 * length plus one so the separator also goes: with source "/data" (length 6), "/data/a/b.txt"
	 * becomes "a/b.txt", and "/data" itself (5 characters) gets no entry.
	 */
	public final void writeTree(File parent, int length) throws IOException
	{
		if (parent == null)
		{
			return;
		}
		
		String name = parent.getPath();		
		
		if (parent.isFile())
		{
			name = name.substring(length);					

			ArchiveEntry entry = new ArchiveEntry(parent);
			entry.setName(name);

			ArchiveWriter.getOutput(archiver).putNextEntry(entry);

			// The input is closed in the finally, but the entry is closed only after a full copy.
			InputStream in = new FileInput(parent.getPath());

			try
			{
				int len;
				byte[] buf = new byte[ArchiveWriter.getBufferSize(archiver)];

				while ((len = in.read(buf)) != -1)
				{
					ArchiveWriter.getOutput(archiver).write(buf, 0, len);
				}

				ArchiveWriter.getOutput(archiver).closeEntry();
			}
			finally
			{
				in.close();
			}
		}
		else
		{
			if (name.length() > length)
			{
				name = name.substring(length);
				ArchiveEntry entry = new ArchiveEntry(parent);
				entry.setName(name);
				ArchiveWriter.getOutput(archiver).putNextEntry(entry);
				ArchiveWriter.getOutput(archiver).closeEntry();
			}
			
			File[] files = parent.listFiles();

			// A null from `listFiles`, such as for an unreadable directory, ends the loop without
			// writing children.
			for (int i = 0; (files != null) && (i < files.length); i++)
			{
				writeTree(files[i], length);
			}
		}
	}

	public final void run()
	{
		try
		{
			ArchiveWriter.setOutput(archiver, new ArchiveOutput(ArchiveWriter.getTarget(archiver)));

			try
			{
				ArchiveWriter.getOutput(archiver).setFormat(2);
				ArchiveWriter.setStarted(archiver, true);
				writeTree(ArchiveWriter.getSourceDir(archiver), ArchiveWriter.getSourceDir(archiver).getPath().length() + 1);
			}
			finally
			{
				ArchiveWriter.getOutput(archiver).close();
			}
		}
		catch (IOException e)
		{
			ArchiveWriter.setError(archiver, e);
		}
	}
}
