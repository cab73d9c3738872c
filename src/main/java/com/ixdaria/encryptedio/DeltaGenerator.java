package com.ixdaria.encryptedio;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Makes the in-file delta of a file against the block checksums of its copy on the server, read
 * from a checksum stream as ChecksummingInputStream writes them (the header pair, then a pair for
 * each block), and writes its commands to the delta file.
 */
public class DeltaGenerator extends DeltaBuilder
{
	private final File deltaFile;

	private final InputStream checksums;

	private DataOutputStream deltaOut;

	public DeltaGenerator(DeltaOptions options, DeltaEventSource eventSource, String sourcePath, long fileSize, String displayPath,
		File deltaFile, InputStream checksums, InputStream input, int blockSize, long maxDeltaSize)
	{
		super(options, sourcePath, fileSize, eventSource, input, blockSize, maxDeltaSize);
		this.deltaFile = deltaFile;
		this.checksums = checksums;
	}

	/** Reads the server's checksums; the stream may be closed afterwards. */
	public void readChecksums() throws DeltaException
	{
		computeChecksums();
	}

	/** Writes the delta of the file's data read from input to the delta file. */
	public void generate(InputStream input) throws DeltaException, IOException
	{
		deltaOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(deltaFile)));
		try
		{
			generateDelta(input);
		}
		finally
		{
			deltaOut.close();
		}
	}

	public ChecksumList buildChecksumList(DeltaOptions options) throws DeltaSourceException
	{
		ChecksumList list = new ChecksumList();
		DataInputStream in = new DataInputStream(checksums);
		try
		{
			IntChecksumPair.readFrom(in);
			while (true)
			{
				list.add(LongChecksumPair.readFrom(in));
			}
		}
		catch (EOFException e)
		{
			return list;
		}
		catch (IOException e)
		{
			throw new DeltaSourceException(e.getMessage());
		}
	}

	public void writeCommand(DeltaOptions options, DeltaCommand command) throws DeltaException
	{
		try
		{
			command.writeTo(deltaOut);
		}
		catch (IOException e)
		{
			throw new DeltaException(e.getMessage(), e);
		}
	}
}
