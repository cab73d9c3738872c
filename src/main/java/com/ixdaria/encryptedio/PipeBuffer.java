package com.ixdaria.encryptedio;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * An output stream whose bytes another thread reads from getInputStream. It holds up to
 * bufferCount buffers of bufferSize bytes: a write waits while they are full and a read while they
 * are empty; after close the reader gets the rest and then the end of the stream. When the reader
 * fails it hands its error to setError, and writes throw it from then on.
 */
public class PipeBuffer extends OutputStream
{
	private final byte[] ring;
	private int start;
	private int count;
	private boolean writerClosed;
	private boolean readerClosed;
	private IOException error;

	public PipeBuffer(int bufferSize, int bufferCount)
	{
		ring = new byte[bufferSize * bufferCount];
	}

	public InputStream getInputStream()
	{
		return new InputStream()
		{
			public int read() throws IOException
			{
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
			}

			public int read(byte[] b, int off, int len) throws IOException
			{
				return take(b, off, len);
			}

			public void close()
			{
				closeReader();
			}
		};
	}

	public synchronized void setError(IOException e)
	{
		error = e;
		notifyAll();
	}

	public void write(int b) throws IOException
	{
		write(new byte[] { (byte) b }, 0, 1);
	}

	public synchronized void write(byte[] b, int off, int len) throws IOException
	{
		while (len > 0)
		{
			while (count == ring.length && error == null && !readerClosed)
				await();
			if (error != null)
				throw error;
			if (readerClosed || writerClosed)
				throw new IOException("[PipeBuffer.write] Pipe closed");
			int end = (start + count) % ring.length;
			int n = Math.min(len, Math.min(ring.length - count, ring.length - end));
			System.arraycopy(b, off, ring, end, n);
			count += n;
			off += n;
			len -= n;
			notifyAll();
		}
	}

	/** Ends the stream; the reader gets what is left, then -1. */
	public synchronized void close()
	{
		writerClosed = true;
		notifyAll();
	}

	private synchronized int take(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
			return 0;
		while (count == 0 && !writerClosed && !readerClosed)
			await();
		if (readerClosed)
			throw new IOException("[PipeBuffer.read] Pipe closed");
		if (count == 0)
			return -1;
		int n = Math.min(len, Math.min(count, ring.length - start));
		System.arraycopy(ring, start, b, off, n);
		start = (start + n) % ring.length;
		count -= n;
		notifyAll();
		return n;
	}

	private synchronized void closeReader()
	{
		readerClosed = true;
		notifyAll();
	}

	private void await() throws IOException
	{
		try
		{
			wait();
		}
		catch (InterruptedException e)
		{
			throw new InterruptedIOException("[PipeBuffer] Interrupted");
		}
	}
}
