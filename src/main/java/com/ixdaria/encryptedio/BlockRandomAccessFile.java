package com.ixdaria.encryptedio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * A file of blocks of 2^blockShift bytes after a header of headerLength bytes. The data is read by
 * its logical position; a subclass maps a position to where its block lies in the file (for
 * example when the blocks are stored compressed) through getFilePosition.
 */
public class BlockRandomAccessFile extends RandomAccessFile
{
	private final File file;

	private final int blockShift;

	protected final int blockSize;

	protected final int headerLength;

	/** The logical position the next readBlock reads at. */
	private long position = 0;

	private long logicalLength = -1;

	/**
	 * @param cacheSize the most bytes of blocks to keep in memory
	 */
	public BlockRandomAccessFile(File file, String mode, int blockShift, int cacheSize, int headerLength) throws IOException
	{
		super(file, mode);
		this.file = file;
		this.blockShift = blockShift;
		this.blockSize = 1 << blockShift;
		this.headerLength = headerLength;
	}

	public File getFile()
	{
		return file;
	}

	public int getBlockShift()
	{
		return blockShift;
	}

	/**
	 * Clears the position in a block: pos &amp; getBlockMask() is where its block starts.
	 */
	public long getBlockMask()
	{
		return ~((long) blockSize - 1);
	}

	/**
	 * Where the data of the logical position lies in the file.
	 */
	protected long getFilePosition(long lPos)
	{
		return headerLength + lPos;
	}

	/**
	 * The number of bytes of data of the block at the position.
	 */
	protected int getBlockSize(long pos)
	{
		return blockSize;
	}

	public void setPosition(long pos)
	{
		position = pos;
	}

	public long getPosition()
	{
		return position;
	}

	public void setLogicalLength(long length)
	{
		logicalLength = length;
	}

	/**
	 * The length of the data: the logical length once set, else that of the file less its header.
	 */
	public long length()
	{
		try
		{
			return logicalLength >= 0 ? logicalLength : super.length() - headerLength;
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * The 8 bytes at the file position as a long, most significant first.
	 */
	public synchronized long readLongAt(long filePos) throws IOException
	{
		seek(filePos);
		return readLong();
	}

	/**
	 * Reads bytes at the file position, all len of them when fully.
	 * @return the number of bytes read, -1 at the end of the file
	 */
	public synchronized int readRaw(long filePos, byte[] b, int off, int len, boolean fully) throws IOException
	{
		seek(filePos);
		if (fully)
		{
			readFully(b, off, len);
			return len;
		}
		return read(b, off, len);
	}

	/**
	 * Reads up to len bytes of the file where the block of the current position lies.
	 */
	public synchronized int readBlock(byte[] b, int off, int len) throws IOException
	{
		seek(getFilePosition(position));
		int total = 0;
		while (total < len)
		{
			int n = read(b, off + total, len - total);
			if (n == -1)
			{
				break;
			}
			total += n;
		}
		return (total == 0 && len > 0) ? -1 : total;
	}

	/**
	 * Reads data at the logical position lPos + iOff into b, up to the end of its block.
	 * @return the number of bytes read, -1 at the end of the data
	 */
	public synchronized int readAt(long lPos, byte[] b, int iOff, int len)
	{
		try
		{
			long pos = lPos + iOff;
			if (pos >= length())
			{
				return -1;
			}
			long blockEnd = (pos & getBlockMask()) + blockSize;
			int n = (int) Math.min(len, Math.min(blockEnd, length()) - pos);
			return readRaw(getFilePosition(pos), b, 0, n, true);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public InputStream openInputStream(boolean isCloseRequired)
	{
		return new SeekableInputStream(this);
	}

	/**
	 * Writes what the system still holds of the file to the disk, its metadata too when asked;
	 * nothing once the file is closed.
	 */
	public void sync(boolean metadata) throws IOException
	{
		if (getChannel().isOpen())
		{
			getChannel().force(metadata);
		}
	}

	/** Closes the file, having synced it to the disk first when asked. */
	public void close(boolean sync) throws IOException
	{
		try
		{
			if (sync)
			{
				sync(true);
			}
		}
		finally
		{
			close();
		}
	}
}
