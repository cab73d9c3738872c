/*
 * Base class for redo-log records, each carrying a transaction id, a timestamp and a name. write
 * emits the common header: a start-of-row byte, the subclass's type code, the two longs and the
 * name. parse reads the same header back, picks the subclass from the type code and lets it read
 * its own body through readBody. A RedoManager can be attached through setLogFile for subclasses
 * to use.
 */
package com.ixdaria.obc;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public abstract class LogEntry
{
	protected RedoManager logFile = null;
	private long transactionId;
	private String name;
	private long timestamp;

	abstract byte getEntryType();

	abstract Object transform(Object object);

	abstract void readBody(RandomAccessStore randomAccessFile) throws EOFException, UnsupportedEncodingException;

	final long getTransactionId()
	{
		return this.transactionId;
	}

	final String getName()
	{
		return this.name;
	}

	final long getTimestamp()
	{
		return this.timestamp;
	}

	final void setLogFile(RedoManager redoManager)
	{
		this.logFile = redoManager;
	}

	int getSerializedSize()
	{
		try
		{
			// Adds 20 fixed header bytes to the name's UTF-8 length, so a name of "abc" gives 23.
			return 20 + this.name.getBytes("UTF8").length;
		}
		catch (UnsupportedEncodingException unsupportedEncodingException)
		{
			// Falls back to the platform default charset if UTF8 is not supported.
			return 20 + this.name.getBytes().length;
		}
	}

	LogEntry(long transactionId, long timestamp, String name)
	{
		this.transactionId = transactionId;
		this.timestamp = timestamp;
		this.name = name;
	}

	void write(RandomAccessStore randomAccessFile) throws IOException
	{
		// 85 marks the start of a row; parse rejects any other first byte except -1.
		randomAccessFile.writeByte(85);
		randomAccessFile.writeByte(this.getEntryType());
		randomAccessFile.writeLong(this.transactionId);
		randomAccessFile.writeLong(this.timestamp);
		randomAccessFile.writeUTF(this.name);
	}

	static final LogEntry parse(String path, RandomAccessStore randomAccessFile) throws EOFException, BackupException
	{
		try
		{
			// The position is captured before reading so error messages can report, in hex, where
			// the bad entry starts.
			long offset = randomAccessFile.getFilePointer();
			byte marker = randomAccessFile.readByte();
			// A first byte of -1 ends reading with null rather than an error.
			if (marker == -1)
			{
				return null;
			}
			if (marker != 85)
			{
				throw new BackupException(new StringBuffer().append("[LogFile.parse] START_OF_ROW not found.").append(" Path='").append(path).append("'").append(" Offset=0x").append(Long.toHexString(offset)).toString());
			}
			int type = randomAccessFile.readByte();
			long txnId = randomAccessFile.readLong();
			long time = randomAccessFile.readLong();
			String entryName = randomAccessFile.readUTF();

			LogEntry logEntry;
			// Codes 1 to 6 and 20 to 25 each map to one subclass; any other code throws a
			// BackupException that names the code and the offset in hex.
			if (type == 1)
			{
				logEntry = new StartEntry(txnId, time, entryName);
			}
			else if (type == 2)
			{
				logEntry = new FileDeleteTask(txnId, time, entryName);
			}
			else if (type == 3)
			{
				logEntry = new RenameFileOperation(txnId, time, entryName);
			}
			else if (type == 4)
			{
				logEntry = new SetLastModifiedCommand(txnId, time, entryName);
			}
			else if (type == 5)
			{
				logEntry = new UpdateEntry(txnId, time, entryName);
			}
			else if (type == 20)
			{
				logEntry = new CreateFileCommand(txnId, time, entryName);
			}
			else if (type == 21)
			{
				logEntry = new FileOpenOperation(txnId, time, entryName);
			}
			else if (type == 22)
			{
				logEntry = new OpenRandomAccessFile(txnId, time, entryName);
			}
			else if (type == 23)
			{
				logEntry = new FileCloseOperation(txnId, time, entryName);
			}
			else if (type == 24)
			{
				logEntry = new CreateDirectoryOperation(txnId, time, entryName);
			}
			else if (type == 25)
			{
				logEntry = new MakeDirectoryRedo(txnId, time, entryName);
			}
			else if (type == 6)
			{
				logEntry = new SeekWriteRecord(txnId, time, entryName);
			}
			else
			{
				throw new BackupException(new StringBuffer().append("[LogEntry.parse] Unknown log entry type (0x").append(Integer.toHexString(type)).append(")").append(" Path=").append(path).append(" EntryOffset=0x").append(Long.toHexString(offset)).toString());
			}
			// The header has already been consumed, so readBody starts at the subclass-specific
			// data.
			logEntry.readBody(randomAccessFile);
			return logEntry;
		}
		catch (Throwable throwable)
		{
			// Any throwable, checked or not, leaves unchanged, so callers see the original
			// EOFException or BackupException.
			throw sneakyThrow(throwable);
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T
	{
		throw (T) throwable;
	}
}
