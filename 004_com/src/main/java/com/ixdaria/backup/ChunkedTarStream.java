/*
 * Presents a tar archive of a file or directory tree as an InputStream fed through a pipe. The
 * constructor sizes and connects the pipe, then starts a thread running FileTreeWriter on this
 * instance. The static accessors expose the source, buffer size, pipe output and TarWriter, and
 * let writerReady and writerError be set from outside. read waits until the ready flag is set and
 * then reads the pipe; if the pipe throws, read throws the recorded writer error instead when one
 * exists. getTarSize estimates the archive length from the file tree without reading the stream.
 */
package com.ixdaria.backup;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.InvocationTargetException;

public class ChunkedTarStream
	extends FilterInputStream
{
	private int bufferSize;

	private TarWriter writer;
	private PipedInputStream pipeIn;
	private PipedOutputStream pipeOut;
	private File source;
	private boolean writerReady = false;
	private boolean closed = false;
	/**
	 * Thrown by read in place of the pipe's own IOException, so the failure on the writing side is
	 * reported.
	 */
	private IOException writerError;
	/**
	 * Cached archive size; -1 means getTarSize has not computed it yet.
	 */
	private long tarSize = -1;
	/**
	 * Created with this instance during field initialisation, but started only at the end of the
	 * constructor, after the pipe is connected.
	 */
	private Thread writerThread = new Thread(new FileTreeWriter(this));

	/**
	 * PipedInputStream class, loaded on first construction and shared by all instances.
	 */
	static Class pipedStreamClass;

	public ChunkedTarStream(File source, int bufferSize)
		throws IOException
	{
		// There is no wrapped stream: read, skip and close are all overridden to use the pipe
		// instead of FilterInputStream's null field.
		super(null);

		this.source = source;
		this.bufferSize = bufferSize;

		Object[] parms = new Object[1];
		parms[0] = new Integer(bufferSize);

		Class[] pTypes = { int.class };

		// Use the sized pipe constructor when available, else fall back to the default pipe
		try {
			pipedStreamClass = pipedStreamClass == null ? (pipedStreamClass = loadClass("java.io.PipedInputStream")) : pipedStreamClass;
			pipeIn = (PipedInputStream) pipedStreamClass.getConstructor(pTypes).newInstance(parms);
		}
		catch (NoSuchMethodException e) { pipeIn = new PipedInputStream(); }
		catch (SecurityException e) { pipeIn = new PipedInputStream(); }
		catch (InstantiationException e) { pipeIn = new PipedInputStream(); }
		catch (IllegalAccessException e) { pipeIn = new PipedInputStream(); }
		catch (IllegalArgumentException e) { pipeIn = new PipedInputStream(); }
		catch (InvocationTargetException e) { pipeIn = new PipedInputStream(); }

		// The pipe is connected before the writer thread starts, so the thread's first write has a
		// reader to go to.
		pipeOut = new PipedOutputStream(pipeIn);

		writerThread.start();
	}

	public final int read() throws IOException
	{
		byte[] dest = new byte[1];

		if(read(dest, 0, 1) == -1)
		{
			return -1;
		}

		// Masks the byte to 0–255, so a 0xFF byte returns 255 rather than the end-of-stream value
		// -1.
		return dest[0] & 0x000000FF;
	}

	public final int read(byte[] dest)
		throws IOException
	{
		return read(dest, 0, dest.length);
	}

	public final int read(byte[] dest, int idx, int len)
		throws IOException
	{
		if(closed)
		{
			throw new IOException("[TarReadInputStream.read] TarReadInputStream has"
				+" been closed already.");
		}

		// Wait until the writer thread has connected to the pipe
		while(writerReady == false)
		{
			PauseGate pg = new PauseGate();
			pg.await(100);
		}

		try
		{
			// Returns -1 once the pipe output has been closed and all buffered data has been read.
			return pipeIn.read(dest, idx, len);
		}
		catch(IOException e)
		{
			if(writerError != null)
			{
				throw writerError;
			}

			throw e;
		}
	}

	public final long getTarSize()
	{
		if(tarSize == -1)
		{
			tarSize = computeSize(source);

			// Pads to a whole 10240-byte tar record. For a single 1000-byte file, computeSize
			// gives 1536, the remainder is 1536, and 8704 is added for a total of 10240.
			int rem = (int) (tarSize % 10240);

			if(rem != 0)
			{
				tarSize += 10240 - rem;
			}
		}

		return tarSize;
	}

	/**
	 * Counts a 512-byte header for each file or directory, plus file content rounded up to 512
	 * bytes. A path that is neither a file nor a directory, such as a missing one, counts 0.
	 */
	private final long computeSize(File source)
	{
		if(source == null)
		{
			return 0;
		}

		long nSize = 0;

		if(source.isFile())
		{
			nSize += 512;

			long fSize = source.length();

			if((fSize & 0x000001FF) == 0)
			{
				nSize += fSize;
			}
			else
			{
				// For example, 1000 bytes gives (1000>>9)+1 = 2 blocks, or 1024 bytes.
				nSize += ((fSize >> 9) + 1) << 9;
			}
		}
		else if(source.isDirectory())
		{
			nSize += 512;

			File[] list = source.listFiles();

			// listFiles returns null on an I/O error, which leaves the directory counted as its
			// header alone.
			for(int i = 0; list != null && i < list.length; i++)
			{
				nSize += computeSize(list[i]);
			}
		}

		return nSize;
	}

	public final void close() throws IOException
	{
		// Closing the read end makes further pipe writes fail; the thread is then interrupted in
		// case it is still blocked.
		pipeIn.close();

		if(writerThread.isAlive())
		{
			writerThread.interrupt();
		}

		closed = true;
	}

	public final long skip(long n) throws IOException
	{
		// Discards data by reading it in chunks of up to 8 KB. Returns the count actually skipped:
		// less than n at end of stream, and 0 when n ≤ 0.
		long remaining = n;
		byte[] dummy = new byte[8 * 1024];
		int nRead;
		int nToRead;

		while(remaining > 0)
		{
			nToRead = (int) Math.min(remaining, dummy.length);

			nRead = read(dummy, 0, nToRead);

			if(nRead == -1)
			{
				break;
			}

			remaining -= nRead;
		}

		return n - remaining;
	}

	public final int available()
	{
		// Always 0; mark, reset and markSupported also report no mark support, so callers must
		// read strictly in order.
		return 0;
	}

	public final void mark(int markLimit)
	{
	}

	public final void reset()
	{
	}

	public final boolean markSupported()
	{
		return false;
	}

	static final TarWriter getWriter(ChunkedTarStream in)
	{
		return in.writer;
	}

	static final int getBufferSize(ChunkedTarStream in)
	{
		return in.bufferSize;
	}

	static final TarWriter setWriter(ChunkedTarStream in, TarWriter out)
	{
		in.writer = out;

		return out;
	}

	static final PipedOutputStream getPipeOut(ChunkedTarStream in)
	{
		return in.pipeOut;
	}

	static final boolean setWriterReady(ChunkedTarStream in, boolean b)
	{
		in.writerReady = b;

		return b;
	}

	static final File getSource(ChunkedTarStream in)
	{
		return in.source;
	}

	static final IOException setWriterError(ChunkedTarStream in, IOException err)
	{
		in.writerError = err;

		return err;
	}

	static final Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException ex) { throw new java.lang.NoClassDefFoundError(ex.getMessage()); }
	}
}
