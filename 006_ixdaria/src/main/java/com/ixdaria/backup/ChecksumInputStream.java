package com.ixdaria.backup;

import com.ixdaria.afc.util.StreamUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * <p>
 * Reads an input stream through a stream wrapper and a cipher, keeping a CRC32 checksum and a count of the bytes read.
 * </p>
 */
public class ChecksumInputStream implements BackupOutputStream
{
	/*
	 * The size of the file being read.
	 */
	private long totalSize = 0;

	/*
	 * The number of bytes read so far.
	 */
	private long bytesRead = 0;

	/*
	 * The checked stream wrapper instance which enclosed a <CODE>CipherFilterInputStream</CODE> instance.
	 */
	private CheckedInputStream checkedStream;

	/*
	 * The cipher stream wrapper instance which enclosed the source stream.
	 */
	private CipherFilterInputStream cipherStream;

	/*
	 * The source input stream.
	 */
	private InputStream source;

	/*
	 * A flag to indicate if it will bypass the usual streams.
	 */
	private boolean rawInput;

	/**
	 * Marked position, initially -1.
	 */
	private long markedPosition = -1;

	/**
	 * Constructor.
	 * 
	 * @param in			an input stream
	 * @param ciphy			the cipher engine applied to the data
	 * @param size			total number of bytes expected, used for the percentage
	 * @param isBytes		not used
	 */
	public ChecksumInputStream (InputStream in, CipherEngine ciphy, long size, boolean isBytes)
	{
		this(in, ciphy, size, isBytes, true, true, false);
	}

	/**
	 * Constructor.
	 * 
	 * @param in			an input stream
	 * @param ciphy			the cipher engine applied to the data
	 * @param size			total number of bytes expected, used for the percentage
	 * @param isBytes		not used
	 * @param compress		flag passed to the stream wrapper
	 * @param chksum		flag passed to the stream wrapper
	 * @param raw			<code>true</code> if bypass the usual streams
	 */
	public ChecksumInputStream (InputStream in, CipherEngine ciphy, long size, boolean isBytes, boolean compress, boolean chksum, boolean raw)
	{
		try
		{
			if (!(in instanceof BufferedInputStream) || !(in instanceof FastInputStream))
			{
				in = new BufferedInputStream(in, 32768);
			}

			if (raw)
			{
				source = in;
			}
			else
			{
				source = StreamUtil.createEncodingStream(in, chksum, compress);
			}

			cipherStream = new CipherFilterInputStream(source, ciphy);

			checkedStream = new CheckedInputStream(cipherStream, new CRC32());

			totalSize = size;
			rawInput = raw;

		}
		catch (Exception e)
		{
			throw new IllegalStateException("Unable to create the input streams", e);
		}
	}

	/**
	 * Read a block of data into a buffer.
	 * 
	 * @param b		buffer to read into
	 * @param off	offset in buffer where data should start
	 * @param len	number of bytes to read
	 * @return		number of bytes read, or -1 at the end of the stream
	 * @throws IOException
	 */
	public int readCounted(byte[] b, int off, int len) throws IOException
	{
		int ret = checkedStream.read(b, off, len);

		if (ret != -1)
		{
			bytesRead += ret;
		}

		return ret;
	}

	/**
	 * Read a block of data into a buffer.
	 * 
	 * @param b		buffer to read into
	 * @return		number of bytes read, or -1 at the end of the stream
	 * @throws IOException
	 */
	public int readBytes(byte[] b) throws IOException
	{
		return readCounted(b, 0, b.length);
	}

	/**
	 * @return	the CRC32 checksum of the data read
	 */
	public long getChecksum()
	{
		return checkedStream.getChecksum().getValue();
	}

	/**
	 * Close the stream.
	 */
	public void closeStream() throws IOException
	{
		checkedStream.close();
	}

	/**
	 * Get the percentage of the data read.
	 * 
	 * @return	percentage of the data read
	 */
	public int getPercent()
	{
		if (0 == totalSize)
		{
			return 100;
		}
		else
		{
			if (rawInput)
			{
				return (int) (((100L * bytesRead) / totalSize));
			}
			else
			{
				return (int) (((100L * ((CountingInputStream) source).getCount())
							/ totalSize));
			}
		}
	}

	/**
	 * Get the total number of bytes read.
	 * 
	 * @return	number of bytes read
	 */
	public long getBytesRead()
	{
		return bytesRead;
	}

	public long getPosition()
	{
		if (rawInput)
		{
			return bytesRead;
		}
		else
		{
			return ((CountingInputStream) source).getCount();
		}
	}
}
