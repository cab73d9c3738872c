/*
 * Reads ahead from the wrapped stream on a background thread into a ring of bufferCount byte
 * arrays and hands the bytes to read callers in order. The fields without modifiers are shared
 * with BufferFillTask and guarded by this object's monitor. lengths[i] == -1 marks slot i as
 * empty; the task fills the slot at producerIndex, read drains the slot at consumerIndex, and each
 * side wakes the other with notifyAll. The task reports end of input through readerDone and
 * failures through error.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.util.WindowsUtil;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Input stream that reads ahead into a ring of buffers on a background thread.
 */
public class DoubleBufferInputStream extends FilterInputStream
{

	/**
	 * Direct reads start at an address that is a multiple of this many bytes.
	 */
	private int alignment = 512;

	boolean readerDone = false;
	boolean closed = false;
	int producerIndex = 0;
	private int consumerIndex = 0;
	byte[][] buffers;
	int[] offsets;
	int[] lengths;
	boolean direct;
	ByteBuffer directBuffer;
	int bufferLength;
	int directOffset;
	int bufferCount;
	IOException error;

	private Thread fillThread;

	public DoubleBufferInputStream(InputStream in)
	{
		this(in, 2, 65536);
	}

	public DoubleBufferInputStream(InputStream in, int bufferCount, int bufferLength)
	{
		super(in);
		if (bufferLength <= 0)
		{
			throw new IllegalArgumentException("Buffer size <= 0");
		}
		this.bufferCount = bufferCount;
		buffers = new byte[bufferCount][bufferLength];
		lengths = new int[bufferCount];
		offsets = new int[bufferCount];
		for (int i = 0; i < bufferCount; i++)
		{
			offsets[i] = 0;
			lengths[i] = -1;
		}
		this.bufferLength = bufferLength;

		// Direct mode reads a DeltaFiles source through an off-heap buffer with alignment spare
		// bytes, so an aligned window of bufferLength bytes always fits.
		direct = in instanceof DeltaFiles && !DeltaFiles.directDisabled;
		if (direct)
		{
			directBuffer = ByteBuffer.allocateDirect(bufferLength + alignment);
			long directAddress = WindowsUtil.GetDirectBufferAddress(directBuffer);
			long alignedAddress = (directAddress & ~(alignment - 1L));
			// Distance to the next aligned address: 496 bytes past a boundary gives (512 - 496) &
			// 511 = 16, and an aligned address gives 512 & 511 = 0.
			directOffset = alignment - (int) (directAddress - alignedAddress) & (alignment - 1);
		}

		// The fill thread starts before the constructor returns and begins reading at once.
		fillThread = new Thread(new BufferFillTask(this));
		fillThread.setPriority(Thread.MAX_PRIORITY);
		fillThread.start();

	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException
	{
		if (closed)
			throw new IOException("[DoubleBufferInputStream.readNext] FastBufferedReader has been closed already.");

		if (error != null)
		{
			throw error;
		}

		// Buffered data comes out before end of input is reported, since readerDone is checked
		// only while the current slot is empty; a stored error is thrown even when data is still
		// buffered.
		while (lengths[consumerIndex] == -1)
		{

			if (closed)
				throw new IOException("[DoubleBufferInputStream.readNext] FastBufferedReader has been closed already.");

			if (error != null)
			{
				throw error;
			}

			if (readerDone)
				return -1;

			try
			{
				this.wait(60000);
			}
			catch (InterruptedException e)
			{
				throw new IOException("[DoubleBufferInputStream.readNext] FastBufferedReader has been interrupted. Error=" + e.getMessage());
			}

		}

		int ret;

		// One call returns bytes from one slot only: with 1000 bytes left, len 300 returns 300 and
		// leaves 700 at offset 300, and a next call with len 4096 returns those 700 and frees the
		// slot.
		if (len < lengths[consumerIndex])
		{

			// copy only len byte
			System.arraycopy(buffers[consumerIndex], offsets[consumerIndex], b, off, len);
			offsets[consumerIndex] += len;
			lengths[consumerIndex] -= len;
			ret = len;
		}
		else
		{
			System.arraycopy(buffers[consumerIndex], offsets[consumerIndex], b, off, lengths[consumerIndex]);
			ret = lengths[consumerIndex];
			lengths[consumerIndex] = -1;
			consumerIndex = (consumerIndex + 1) % bufferCount;
			this.notifyAll();
		}

		return (ret);
	}

	@Override
	public synchronized void close() throws IOException
	{
		// A second close returns at once because in is already null.
		if (in == null)
		{
			return;
		}
		try
		{
			in.close();
		}
		finally
		{
			in = null;
			if (fillThread.isAlive())
			{
				fillThread.interrupt();
			}
			closed = true;
			this.notifyAll();
		}
	}

	/**
	 * Runs on the fill thread while it holds this object's monitor, so read and close wait until
	 * the fill finishes.
	 */
	protected int fillBuffer(byte[] b, int off, int len) throws IOException
	{
		if (closed)
			throw new IOException("[DoubleBufferInputStream.read] FastBufferedReader has been closed already.");

		ensureOpen();

		// The OR is negative when off, len, their sum or the space left in b is negative, which
		// also catches int overflow of off + len.
		if ((off | len | (off + len) | (b.length - (off + len))) < 0)
			throw new IndexOutOfBoundsException();

		if (len == 0)
		{
			return (0);
		}

		int tmpLen = 0;

		int readLen = in.read(b, off, len);

		if (readLen <= 0)
		{
			return readLen;
		}
		else
		{
			// After the first read, keeps reading only while more is available without blocking,
			// so a slot may hold fewer than len bytes.
			while (readLen < len && in.available() > 0)
			{

				tmpLen = in.read(b, off + readLen, len - readLen);

				if (tmpLen <= 0)
				{
					break;
				}

				readLen += tmpLen;
			}

			return readLen;
		}

	}

	/**
	 * Checks that the underlying input stream has not been nulled out by close; throws an exception if it has.
	 */
	private void ensureOpen() throws IOException
	{
		if (in == null)
			throw new IOException("[DoubleBufferInputStream.ensureOpen] InputStream has been closed already");
	}

	@Override
	public long skip(long n) throws IOException
	{

		long remaining = n;
		int ret;

		// Skips by reading through the ring in 64 KiB chunks; returns fewer than n at end of
		// input, and 0 when n is not positive.
		byte[] skipBuffer = new byte[65536];

		long total = 0;

		while (remaining > 0)
		{
			ret = read(skipBuffer, 0, (int) Math.min(remaining, 65536));

			if (ret == -1)
				break;

			total += ret;
			remaining -= ret;
		}

		return total;
	}

	/** The wrapped stream, for BufferFillTask. */
	InputStream getSource()
	{
		return in;
	}

}
