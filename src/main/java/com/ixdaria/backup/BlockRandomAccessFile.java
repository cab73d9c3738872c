package com.ixdaria.backup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A random access file for the index and log files, read and written through a buffer of one
 * block of 2^blockShift bytes: the block at the file pointer is loaded, and a changed block is
 * written back when another block is needed, on flush and on close. Reading past the end gives
 * EOFException; any other failure of the file is thrown as ObcRuntimeException, so writers need not
 * declare it.
 */
public class BlockRandomAccessFile
{
	private final File file;

	private final RandomAccessFile raf;

	private final int blockShift;

	private final byte[] buffer;

	/** Where the buffered block starts in the file, or -1 before the first block is loaded. */
	private long bufferStart = -1;

	/** The number of bytes of the block that are in the file or were written. */
	private int bufferLength = 0;

	private boolean dirty = false;

	private boolean written = false;

	private long position = 0;

	private long fileLength;

	private boolean closed = false;

	public BlockRandomAccessFile(File file, String mode)
	{
		this(file, mode, 15, 0);
	}

	public BlockRandomAccessFile(String path, String mode, int blockShift)
	{
		this(new File(path), mode, blockShift, 0);
	}

	public BlockRandomAccessFile(File file, String mode, int blockShift)
	{
		this(file, mode, blockShift, 0);
	}

	/**
	 * The form block files open with: the cache bit size sets the buffered block; the expand size,
	 * attribute flags, cache count and end-of-file reset are not used here.
	 */
	public BlockRandomAccessFile(File file, String mode, byte expandSize, int attributeFlags, int cacheBitSize, int cacheCount, boolean resetEof)
	{
		this(file, mode, cacheBitSize, 0);
	}

	/**
	 * @param cacheSize the most bytes the caller wants cached; one block is kept
	 */
	public BlockRandomAccessFile(File file, String mode, int blockShift, int cacheSize)
	{
		this.file = file;
		this.blockShift = blockShift;
		this.buffer = new byte[1 << blockShift];
		try
		{
			this.raf = new RandomAccessFile(file, mode);
			this.fileLength = raf.length();
		}
		catch (IOException e)
		{
			throw failure("open", e);
		}
	}

	private final ObcRuntimeException failure(String operation, IOException e)
	{
		ObcRuntimeException ex = new ObcRuntimeException("[BlockRandomAccessFile." + operation + "] '" + file.getPath() + "' " + e.getMessage());
		ex.initCause(e);
		return ex;
	}

	public final File getFile()
	{
		return file;
	}

	public final int getBlockSize()
	{
		return buffer.length;
	}

	/**
	 * Makes the block holding the position the buffered one.
	 */
	private final void load(long pos)
	{
		long start = pos & ~((long) buffer.length - 1);
		if (start == bufferStart)
			return;
		writeBuffer();
		bufferStart = start;
		bufferLength = 0;
		try
		{
			raf.seek(start);
			int n;
			while (bufferLength < buffer.length && (n = raf.read(buffer, bufferLength, buffer.length - bufferLength)) > 0)
				bufferLength += n;
		}
		catch (IOException e)
		{
			throw failure("read", e);
		}
	}

	private final void writeBuffer()
	{
		if (!dirty)
			return;
		try
		{
			raf.seek(bufferStart);
			raf.write(buffer, 0, bufferLength);
		}
		catch (IOException e)
		{
			throw failure("write", e);
		}
		dirty = false;
	}

	public final void seek(long pos)
	{
		position = pos;
	}

	public final void seekTo(long pos)
	{
		seek(pos);
	}

	public final long getFilePointer()
	{
		return position;
	}

	public final long getPosition()
	{
		return position;
	}

	public final void setPosition(long pos)
	{
		seek(pos);
	}

	public final long length()
	{
		return fileLength;
	}

	private final int readNext() throws EOFException
	{
		if (position >= fileLength)
			throw new EOFException("[BlockRandomAccessFile.read] End of file '" + file.getPath() + "' at " + position);
		load(position);
		return buffer[(int) (position++ - bufferStart)] & 0xff;
	}

	public final byte readByte() throws EOFException
	{
		return (byte) readNext();
	}

	public final int readInt() throws EOFException
	{
		return (readNext() << 24) | (readNext() << 16) | (readNext() << 8) | readNext();
	}

	public final long readLong() throws EOFException
	{
		return ((long) readInt() << 32) | (readInt() & 0xffffffffL);
	}

	public final String readUTF() throws EOFException
	{
		int high = readNext();
		int low = readNext();
		byte[] data = new byte[2 + ((high << 8) | low)];
		data[0] = (byte) high;
		data[1] = (byte) low;
		readFully(data, 2, data.length - 2);
		try
		{
			return new DataInputStream(new ByteArrayInputStream(data)).readUTF();
		}
		catch (IOException e)
		{
			throw failure("readUTF", e);
		}
	}

	public final void readFully(byte[] b) throws EOFException
	{
		readFully(b, 0, b.length);
	}

	private final void readFully(byte[] b, int off, int len) throws EOFException
	{
		if (position + len > fileLength)
			throw new EOFException("[BlockRandomAccessFile.readFully] End of file '" + file.getPath() + "' at " + fileLength);
		while (len > 0)
		{
			load(position);
			int index = (int) (position - bufferStart);
			int n = Math.min(len, bufferLength - index);
			System.arraycopy(buffer, index, b, off, n);
			position += n;
			off += n;
			len -= n;
		}
	}

	public final void write(int b)
	{
		load(position);
		int index = (int) (position - bufferStart);
		if (index > bufferLength)
			java.util.Arrays.fill(buffer, bufferLength, index, (byte) 0);
		buffer[index] = (byte) b;
		bufferLength = Math.max(bufferLength, index + 1);
		dirty = written = true;
		position++;
		fileLength = Math.max(fileLength, position);
	}

	public final void write(byte[] b)
	{
		write(b, 0, b.length);
	}

	public final void write(byte[] b, int off, int len)
	{
		while (len > 0)
		{
			load(position);
			int index = (int) (position - bufferStart);
			if (index > bufferLength)
				java.util.Arrays.fill(buffer, bufferLength, index, (byte) 0);
			int n = Math.min(len, buffer.length - index);
			System.arraycopy(b, off, buffer, index, n);
			bufferLength = Math.max(bufferLength, index + n);
			dirty = written = true;
			position += n;
			off += n;
			len -= n;
			fileLength = Math.max(fileLength, position);
		}
	}

	public final void writeByte(int b)
	{
		write(b);
	}

	public final void writeInt(int v)
	{
		write(v >>> 24);
		write(v >>> 16);
		write(v >>> 8);
		write(v);
	}

	public final void writeLong(long v)
	{
		writeInt((int) (v >>> 32));
		writeInt((int) v);
	}

	public final void writeUTF(String s)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			new DataOutputStream(bytes).writeUTF(s);
		}
		catch (IOException e)
		{
			throw failure("writeUTF", e);
		}
		write(bytes.toByteArray());
	}

	/**
	 * Writes the changed block back and the data through to the disk.
	 */
	public final void flush()
	{
		writeBuffer();
		if (!written)
			return;
		try
		{
			raf.getFD().sync();
		}
		catch (IOException e)
		{
			throw failure("flush", e);
		}
	}

	public final void close()
	{
		close(false);
	}

	/**
	 * Block units are laid out by the block file over byte positions; the buffer keeps its own size.
	 */
	public final void setBlockUnitBitSize(byte blockUnitBitSize)
	{
	}

	public final void commit()
	{
		flush();
	}

	public final void freeze()
	{
		flush();
	}

	/**
	 * Drops the changes of the buffered block that were not yet written back.
	 */
	public final void rollback()
	{
		dirty = false;
		bufferStart = -1;
		try
		{
			fileLength = raf.length();
		}
		catch (IOException e)
		{
			throw failure("rollback", e);
		}
	}

	/**
	 * Closes once, writing the changed block back first; with flushFirst the data is also written
	 * through to the disk.
	 */
	public final synchronized void close(boolean flushFirst)
	{
		if (closed)
			return;
		try
		{
			if (flushFirst)
				flush();
			else
				writeBuffer();
		}
		finally
		{
			try
			{
				raf.close();
			}
			catch (IOException e)
			{
				throw failure("close", e);
			}
			closed = true;
		}
	}

	public final void closeFile()
	{
		close(false);
	}
}
