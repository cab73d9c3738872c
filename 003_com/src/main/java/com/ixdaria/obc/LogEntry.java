package com.ixdaria.obc;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * One redo-log record; parse reads records back in the exact field order that write emits.
 */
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
			// The fixed part is 1 marker byte, 1 type byte, two 8-byte longs and the 2-byte length
			// that writeUTF prefixes, which makes 20 bytes. A name "abc" gives 23.
			return 20 + this.name.getBytes("UTF8").length;
		}
		catch (UnsupportedEncodingException unsupportedEncodingException)
		{
			return 20 + this.name.getBytes().length;
		}
	}

	/**
	 * The first argument is the transaction id, the second the timestamp.
	 */
	LogEntry(long l, long l1, String string)
	{
		this.transactionId = l;
		this.timestamp = l1;
		this.name = string;
	}

	void write(RandomAccessStore randomAccessFile) throws IOException
	{
		randomAccessFile.writeByte(85);
		randomAccessFile.writeByte(this.getEntryType());
		randomAccessFile.writeLong(this.transactionId);
		randomAccessFile.writeLong(this.timestamp);
		randomAccessFile.writeUTF(this.name);
	}

	static final LogEntry parse(String string, RandomAccessStore randomAccessFile) throws EOFException, BackupException
	{
		try
		{
			long l = randomAccessFile.getFilePointer();
			// A first byte of -1 ends parsing with null rather than an entry.
			byte by = randomAccessFile.readByte();
			if (by == -1)
			{
				return null;
			}
			// Any byte other than the START_OF_ROW marker that write emits means the offset is not
			// at a record boundary.
			if (by != 85)
			{
				throw new BackupException(new StringBuffer().append("[LogFile.parse] START_OF_ROW not found.").append(" Path='").append(string).append("'").append(" Offset=0x").append(Long.toHexString(l)).toString());
			}
			// Codes 1 to 6 and 20 to 25 are known; any other code throws with the record offset.
			int i = randomAccessFile.readByte();
			long l1 = randomAccessFile.readLong();
			long l2 = randomAccessFile.readLong();
			String string1 = randomAccessFile.readUTF();

			LogEntry logEntry;
			if (i == 1)
			{
				logEntry = new StartEntry(l1, l2, string1);
			}
			else if (i == 2)
			{
				logEntry = new FileDeleteTask(l1, l2, string1);
			}
			else if (i == 3)
			{
				logEntry = new RenameFileOperation(l1, l2, string1);
			}
			else if (i == 4)
			{
				logEntry = new SetLastModifiedCommand(l1, l2, string1);
			}
			else if (i == 5)
			{
				logEntry = new UpdateEntry(l1, l2, string1);
			}
			else if (i == 20)
			{
				logEntry = new CreateFileCommand(l1, l2, string1);
			}
			else if (i == 21)
			{
				logEntry = new FileOpenOperation(l1, l2, string1);
			}
			else if (i == 22)
			{
				logEntry = new OpenRandomAccessFile(l1, l2, string1);
			}
			else if (i == 23)
			{
				logEntry = new FileCloseOperation(l1, l2, string1);
			}
			else if (i == 24)
			{
				logEntry = new CreateDirectoryOperation(l1, l2, string1);
			}
			else if (i == 25)
			{
				logEntry = new MakeDirectoryRedo(l1, l2, string1);
			}
			else if (i == 6)
			{
				logEntry = new SeekWriteRecord(l1, l2, string1);
			}
			else
			{
				throw new BackupException(new StringBuffer().append("[LogEntry.parse] Unknown log entry type (0x").append(Integer.toHexString(i)).append(")").append(" Path=").append(string).append(" EntryOffset=0x").append(Long.toHexString(l)).toString());
			}
			// The subclass reads its own fields after the shared header.
			logEntry.readBody(randomAccessFile);
			return logEntry;
		}
		catch (Throwable throwable)
		{
			// Checked exceptions from the store are rethrown unchanged, without being declared.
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
