package com.ixdaria.obc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * A table of entries (FileTableEntry) kept in one file: a 16-byte header, then one record per
 * entry put, each a flag byte (1 kept, 0 removed), the 4-byte length of the entry's body and the
 * body. Entries are found by name, the key of the primary index.
 */
public abstract class DataTree implements IndexHolder
{
	/** Where the first record starts. */
	static final long FIRST_RECORD = 16L;

	private static final byte[] MAGIC = "IxdariaSFT".getBytes();

	/** Makes the entries the records are read into. */
	private final AbstractItemSource source;

	private final File file;

	private RandomAccessFile raf;

	/** Whether nothing was written since the last flush. */
	private boolean flushed = true;

	/**
	 * Opens the table, making the file when there is none.
	 * @param mode kept for the callers; the table is always opened for reading and writing
	 */
	protected DataTree(File file, FileTableEntry source, int mode) throws FileTableException
	{
		this.source = source;
		this.file = file;
		try
		{
			File dir = file.getParentFile();
			if (dir != null && !dir.exists())
			{
				dir.mkdirs();
			}
			raf = new RandomAccessFile(file, "rw");
			if (raf.length() < FIRST_RECORD)
			{
				raf.setLength(0);
				raf.write(MAGIC);
				raf.setLength(FIRST_RECORD);
			}
		}
		catch (IOException e)
		{
			throw new FileTableException("[DataTree] Cannot open '" + file.getPath() + "': " + e.getMessage());
		}
	}

	static AbstractItemSource getSource(DataTree tree)
	{
		return tree.source;
	}

	public synchronized long getLength()
	{
		try
		{
			return raf.length();
		}
		catch (IOException e)
		{
			return 0L;
		}
	}

	public synchronized void insert(FileTableEntry entry) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		entry.writeBody(out);
		out.flush();
		flushed = false;
		raf.seek(raf.length());
		raf.writeByte(1);
		raf.writeInt(body.size());
		raf.write(body.toByteArray());
	}

	/**
	 * Removes the first kept record written as the entry is: an entry read from the table, or one
	 * made with the same values.
	 */
	public synchronized void delete(FileTableEntry entry) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		entry.writeBody(out);
		out.flush();
		byte[] wanted = body.toByteArray();
		long pos = FIRST_RECORD;
		while (pos < raf.length())
		{
			raf.seek(pos);
			byte flag = raf.readByte();
			int len = raf.readInt();
			if (flag == 1 && len == wanted.length)
			{
				byte[] stored = new byte[len];
				raf.readFully(stored);
				if (Arrays.equals(stored, wanted))
				{
					flushed = false;
					raf.seek(pos);
					raf.writeByte(0);
					return;
				}
			}
			pos += 5 + len;
		}
	}

	/**
	 * The kept entries whose key in the index is the key given.
	 */
	public synchronized Collection find(Index index, String key) throws IOException
	{
		ArrayList found = new ArrayList();
		long pos = FIRST_RECORD;
		while (pos != -1L && pos < raf.length())
		{
			FileTableEntry item = (FileTableEntry) source.next();
			pos = readItem(pos, item);
			if (pos != -1L && key.equals(item.getName()))
			{
				found.add(item);
			}
		}
		return found;
	}

	/**
	 * Reads the first kept entry at or after the position into the item.
	 * @return where the next record starts, or -1 when there is no kept entry left
	 */
	public synchronized long readItem(long pos, AbstractItemSource item) throws IOException
	{
		while (pos < raf.length())
		{
			raf.seek(pos);
			byte flag = raf.readByte();
			int len = raf.readInt();
			if (flag == 1)
			{
				readBody(pos + 5, len, (FileTableEntry) item);
				return pos + 5 + len;
			}
			pos += 5 + len;
		}
		return -1L;
	}

	private void readBody(long pos, int len, FileTableEntry item) throws IOException
	{
		byte[] body = new byte[len];
		raf.seek(pos);
		raf.readFully(body);
		item.readBody(new DataInputStream(new ByteArrayInputStream(body)));
	}

	/**
	 * Empties the table: a new file with only its header.
	 */
	public synchronized void create() throws IOException
	{
		open();
		raf.setLength(0);
		raf.write(MAGIC);
		raf.setLength(FIRST_RECORD);
		flushed = false;
	}

	/**
	 * Closes the table and removes its file.
	 */
	public synchronized void delete() throws IOException
	{
		close();
		file.delete();
	}

	/**
	 * Puts the entry in place of the kept entries filed under the key.
	 */
	public synchronized void update(String key, FileTableEntry entry) throws IOException
	{
		long pos = FIRST_RECORD;
		while (pos < raf.length())
		{
			raf.seek(pos);
			byte flag = raf.readByte();
			int len = raf.readInt();
			if (flag == 1)
			{
				FileTableEntry item = (FileTableEntry) source.next();
				readBody(pos + 5, len, item);
				if (key.equals(item.getName()))
				{
					raf.seek(pos);
					raf.writeByte(0);
				}
			}
			pos += 5 + len;
		}
		entry.setName(key);
		insert(entry);
	}

	public synchronized boolean isFlushed()
	{
		return flushed;
	}

	public String toString()
	{
		return file.getName();
	}

	public synchronized void close() throws IOException
	{
		raf.close();
	}

	/**
	 * The table is open once made; open makes a closed one readable and writable again.
	 */
	public synchronized void open() throws IOException
	{
		if (!raf.getChannel().isOpen())
		{
			raf = new RandomAccessFile(file, "rw");
		}
	}

	public synchronized boolean isOpen()
	{
		return raf.getChannel().isOpen();
	}

	/**
	 * Writes what was put or removed through to the disk.
	 */
	public synchronized void flush() throws IOException
	{
		raf.getFD().sync();
		flushed = true;
	}

	public void commit() throws IOException
	{
		flush();
	}
}
