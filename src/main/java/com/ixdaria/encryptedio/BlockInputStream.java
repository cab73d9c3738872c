package com.ixdaria.encryptedio;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an <code>InputStream</code> ahead in blocks, on threads of its own. A reader thread
 * (ReadAheadReader) fills a ring of buffers in order: first what readRaw gives (a header), then the
 * blocks of the source, each passed by a loader thread (ReadAheadBlockLoader) through
 * postLoadBlock, then what readWithOffset gives (a trailer). The reads of this stream take the
 * buffers in the same order.
 * <p>
 * A buffer's length is -2 while it is free, -3 while its block is loaded, else the number of bytes
 * it holds.
 */
public class BlockInputStream extends InputStream
{
	static final boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.encryptedio.BlockInputStream.debug"));

	static final ThreadGroup threadGroup = new ThreadGroup("ReadAheadInputStream");

	/**
	 * The number of buffers read ahead.
	 */
	protected static final int DEFAULT_CONTEXT = 4;

	final InputStream in;

	/** Bytes of the source in one block. */
	final int blockSize;

	/** Room of a buffer: a block as postLoadBlock may grow it (compressed and encrypted). */
	final int bufferLength;

	final boolean useDirect;

	final byte[][] buffers;

	volatile int[] lengths;

	volatile int[] status;

	final ReadAheadBlockLoader[] loaders;

	final int loaderCount;

	final int indexMask;

	/** The buffer the reader thread fills next. */
	volatile int emptyIndex = 0;

	/** The sequence number of the next block. */
	volatile int blockIndex = 0;

	/** Where the next block starts in the source. */
	volatile long fileOffset = 0;

	volatile IOException error = null;

	volatile boolean closed = false;

	volatile boolean finished = false;

	volatile boolean preReadDone = false;

	volatile boolean readDone = false;

	volatile boolean postReadDone = false;

	private volatile boolean loading = false;

	/** The buffer the reads of this stream take next, and the position in it. */
	private int readIndex = 0;

	private int readPosition = 0;

	/**
	 * @param bufferCount the number of buffers read ahead, a power of 2
	 * @param useDirect whether the source (a DeltaFileUtil) is read into direct buffers
	 */
	public BlockInputStream(InputStream in, int bufferCount, int blockSize, boolean useDirect)
	{
		this.in = in;
		this.blockSize = blockSize;
		this.bufferLength = blockSize + (blockSize >> 3) + 1024;
		this.useDirect = useDirect;
		this.loaderCount = bufferCount;
		this.indexMask = bufferCount - 1;
		this.buffers = new byte[bufferCount][bufferLength];
		this.loaders = new ReadAheadBlockLoader[bufferCount];
		int[] free = new int[bufferCount];
		java.util.Arrays.fill(free, -2);
		this.lengths = free;
		this.status = new int[bufferCount];
	}

	/**
	 * The source read ahead in blocks of 64 KB.
	 */
	public static InputStream wrap(InputStream in)
	{
		BlockInputStream stream = new BlockInputStream(in, DEFAULT_CONTEXT, 64 * 1024, false);
		stream.startLoading();
		return stream;
	}

	/**
	 * Whether the blocks are loaded on loader threads (and so go through postLoadBlock).
	 */
	protected boolean isAsync()
	{
		return loaderCount > 1;
	}

	protected boolean isSeekable()
	{
		return false;
	}

	protected boolean isLoading()
	{
		return loading;
	}

	/**
	 * Starts the reader thread.
	 */
	protected synchronized void startLoading()
	{
		if (loading)
		{
			return;
		}
		loading = true;
		Thread reader = new Thread(threadGroup, new ReadAheadReader(this), "ReadAheadInputStream@" + hashCode());
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * The header before the blocks; none here.
	 * @return -1 when there is no more of it
	 */
	protected int readRaw(byte[] b, int off, int len) throws IOException
	{
		return -1;
	}

	/**
	 * Reads the next block of the source, up to len bytes.
	 * @return -1 at the end of the source
	 */
	protected int readRawAt(byte[] b, int off, int len, int sequence) throws IOException
	{
		int total = 0;
		while (total < len)
		{
			int n = in.read(b, off + total, len - total);
			if (n == -1)
			{
				break;
			}
			total += n;
		}
		return (total == 0 && len > 0) ? -1 : total;
	}

	/**
	 * Passes a loaded block into its buffer.
	 * @return the length of the block in the buffer
	 */
	protected int transferBlock(byte[] b, int off, int len, byte[] buf, int start, int maxLength, int sequence, long position)
	{
		return postLoadBlock(b, off, len, buf, start, maxLength, sequence, position);
	}

	/**
	 * Puts the block into the buffer; here as it is.
	 * @param position where the block starts in the source
	 * @return the length of the block in the buffer
	 */
	protected int postLoadBlock(byte[] b, int iOff, int iLen, byte[] iBuf, int iStart, int iPreLength, int iBlockPos, long position)
	{
		System.arraycopy(b, iOff, iBuf, iStart, iLen);
		return iLen;
	}

	/**
	 * The trailer after the blocks.
	 */
	protected int readWithOffset(byte[] b, int off, int len, int blockCount, long position) throws IOException
	{
		return writeIndexTrailer(b, off, len, blockCount, position);
	}

	/**
	 * Puts the next part of the trailer into b; none here.
	 * @return its length, -1 when there is no more of it
	 */
	protected int writeIndexTrailer(byte[] b, int off, int len, int blockCount, long position) throws IOException
	{
		return -1;
	}

	public int read() throws IOException
	{
		byte[] one = new byte[1];
		int n;
		while ((n = read(one, 0, 1)) == 0)
		{
		}
		return n == -1 ? -1 : (one[0] & 0xff);
	}

	public synchronized int read(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
		{
			return 0;
		}
		try
		{
			while (true)
			{
				if (error != null)
				{
					throw error;
				}
				if (closed)
				{
					throw new IOException("[BlockInputStream.read] Stream closed");
				}
				int length = lengths[readIndex];
				if (length >= 0)
				{
					int count = Math.min(len, length - readPosition);
					System.arraycopy(buffers[readIndex], readPosition, b, off, count);
					readPosition += count;
					if (readPosition == length)
					{
						// The buffer is taken: free it for the reader thread.
						lengths[readIndex] = -2;
						lengths = lengths;
						readPosition = 0;
						readIndex = (readIndex + 1) & indexMask;
						notifyAll();
					}
					if (count > 0)
					{
						return count;
					}
				}
				else if (length == -2 && finished)
				{
					return -1;
				}
				else
				{
					wait(5000L);
				}
			}
		}
		catch (InterruptedException e)
		{
			IOException ie = new IOException("[BlockInputStream.read] Interrupted");
			ie.initCause(e);
			throw ie;
		}
	}

	public void close() throws IOException
	{
		closed = true;
		synchronized (this)
		{
			notifyAll();
		}
		for (int i = 0; i < loaderCount; i++)
		{
			if (loaders[i] != null)
			{
				loaders[i].wakeUp();
			}
		}
		in.close();
	}
}
