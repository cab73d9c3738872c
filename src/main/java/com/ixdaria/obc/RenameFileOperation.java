package com.ixdaria.obc;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Log entry of type 3 that, when replayed, renames the named file to a new name.
 */
class RenameFileOperation extends LogEntry
{
	String newName;

	public RenameFileOperation(long sequence, long timestamp, String target)
	{
		this(sequence, timestamp, target, "");
	}

	public RenameFileOperation(long sequence, long timestamp, String target, String newName)
	{
		super(sequence, timestamp, target);
		this.newName = newName;
	}

	final int getSerializedSize()
	{
		try
		{
			// writeUTF puts a 2-byte length before the name.
			return super.getSerializedSize() + 2 + newName.getBytes("UTF8").length;
		}
		catch (UnsupportedEncodingException e)
		{
			return super.getSerializedSize() + 2 + newName.getBytes().length;
		}
	}

	final byte getEntryType()
	{
		return 3;
	}

	final Object transform(Object context)
	{
		String fromPath = logFile == null ? getName() : logFile.translatePath(getName());
		String toPath = logFile == null ? newName : logFile.translatePath(newName);
		RedoManager.log("Renaming file '" + fromPath + "' to '" + toPath + "'");
		// Open streams of either file are closed first, so the rename sees the data written.
		if (logFile != null)
		{
			logFile.closeStream(fromPath);
			logFile.closeStream(toPath);
		}
		if (!new File(fromPath).renameTo(new File(toPath)))
		{
			RedoManager.log("Failed to rename file '" + fromPath + "' to '" + toPath + "'");
		}
		return null;
	}

	final void write(RandomAccessStore os) throws IOException
	{
		super.write(os);
		os.writeUTF(newName);
	}

	protected final void readBody(RandomAccessStore is) throws EOFException, UnsupportedEncodingException
	{
		newName = is.readUTF();
	}
}
