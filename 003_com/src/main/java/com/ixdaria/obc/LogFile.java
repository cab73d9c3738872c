package com.ixdaria.obc;

import com.ixdaria.obc.core.DebugLog;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;

/**
 * Log file of appended entries.
 * This file contains the following elements:
 * <ul>
 * <li>8 Bytes total entry count</li>
 * <li>8 Bytes offset to the first free spot (next entry to write)</li>
 * <li>the appended log entries</li>
 * </ul>
 */
public class LogFile implements DebugAware
{
	private boolean closed = false;

	private File file;

	private int maxSize;

	private FileStorage logHeader;

	private short sequence;

	private long entryCount;

	private long writeOffset;

	private RandomAccessStore raf;

	/**
	 * The priority argument becomes maxSize, the size limit that appendEntry enforces.
	 */
	LogFile(File file, int priority, FileStorage logHeader, short sequence) throws EOFException
	{
		this.file = file;
		this.maxSize = priority;
		this.logHeader = logHeader;
		this.sequence = sequence;

		open();
	}

	final File getFile()
	{
		return file;
	}

	/**
	 * This function will try to open the file and if it does not exist, will create a new one
	 */
	private final void open() throws EOFException
	{
		if (!file.exists())
		{// Create new file
			File fileParent = file.getParentFile();
			if (fileParent != null && !fileParent.exists())
			{
				fileParent.mkdirs();
			}
			entryCount = 0;

			// the header holds the entry count and the write offset
			writeOffset = 16;
			// The header is two longs, so the first entry starts at byte 16.
			raf = new RandomAccessStore(file, "rw", 15);

			raf.writeLong(entryCount);
			raf.writeLong(writeOffset);
		}
		else
		{// open existing
			raf = new RandomAccessStore(file, "rw", 15);

			try
			{
				entryCount = raf.readLong();
				writeOffset = raf.readLong();
			}
			catch (EOFException e)
			{
				raf.close();
				throw e;
			}
		}
	}

	/**
	 * Append an operation into log file
	 * @param opEntry LogEntry the entry to write
	 * @return true if the entry is written successfully, otherwise return false
	 * @throws IOException if an I/O exception occurs
	 */
	final synchronized boolean appendEntry(LogEntry opEntry) throws IOException
	{
		int offset = (int) writeOffset;

		// An entry that would reach maxSize is rejected, so the file stays below it. The caller
		// gets false and must write elsewhere.
		if ((offset + opEntry.getSerializedSize()) >= maxSize)
		{// The entry won't fit in this file

			return false;
		}

		raf.seek(writeOffset);

		opEntry.write(raf);

		// Count and offset change only in memory here. They reach the header only through
		// writeHeader or close.
		entryCount++;

		writeOffset = raf.getFilePointer();

		if (DebugAware.DEBUG)
		{
			DebugLog.log("[LogFile.log] " +
					"'" + opEntry.getName() + "' " +
					"Type='" + Integer.toString(opEntry.getEntryType()) + "' " +
					"Seq='0x" + Integer.toHexString(sequence) + "' " +
					"Offset='0x" + Integer.toHexString(offset) + "'");
		}

		return true;
	}

	public final synchronized void writeHeader()
	{
		// Buffered entry data is flushed before the header is rewritten.
		raf.flush2();
		raf.seek(0);
		raf.writeLong(entryCount);
		raf.writeLong(writeOffset);
	}

	public final synchronized void close()
	{
		// A second close returns at once.
		if (closed)
		{
			return;
		}
		writeHeader();
		raf.close();

		closed = true;
	}
}
