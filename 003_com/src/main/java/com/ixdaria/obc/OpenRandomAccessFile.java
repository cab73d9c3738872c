/*
 * Log entry that, when replayed, opens a file for random access. It resolves the stored name
 * through the log file, creates any missing parent directories and asks the log file to open a
 * stream. The open mode defaults to "rw"; it is written after the base fields and read back in
 * readBody.
 */
package com.ixdaria.obc;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

class OpenRandomAccessFile extends LogEntry
{
	String mode = null;

	public OpenRandomAccessFile(long a_lID, long a_lOffset, String a_sName)
	{
		this(a_lID, a_lOffset, a_sName, "rw");
	}

	public OpenRandomAccessFile(long a_lID, long a_lOffset, String a_sName, String a_sMode)
	{
		super(a_lID, a_lOffset, a_sName);
		mode = a_sMode;
	}

	final byte getEntryType()
	{
		return 22;
	}

	final int getSerializedSize()
	{
		int iResult = super.getSerializedSize();
		try
		{
			// The size adds a 2-byte length prefix plus the mode's UTF-8 bytes, matching what
			// writeUTF stores; for example, "rw" adds 4.
			iResult += 2 + mode.getBytes("UTF8").length;
		}
		catch (UnsupportedEncodingException overrun)
		{
			// If UTF8 is unsupported, the platform default encoding gives the byte count instead.
			iResult += 2 + mode.getBytes().length;
		}
		return iResult;
	}

	final Object transform(Object a_parameter)
	{
		// Obtain the full file path.
		//
		String path = logFile == null ? getName() : logFile.translatePath(getName());
		RedoManager.log("Opening RAF file '" + path + "'");

		File fFile = new File(path);
		File fParent = fFile.getParentFile();

		if (fParent != null && !fParent.exists())
			fParent.mkdirs();

		// Without a log file, only the directories are created and no stream is opened.
		if (logFile != null)
			logFile.openStream(path, (byte) 1);
		return null;
	}

	public final void write(RandomAccessStore a_Target) throws IOException
	{
		super.write(a_Target);
		a_Target.writeUTF(mode);
	}

	protected final void readBody(RandomAccessStore a_Source) throws EOFException, UnsupportedEncodingException
	{
		mode = a_Source.readUTF();
	}
}
