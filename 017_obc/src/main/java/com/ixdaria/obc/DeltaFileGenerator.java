package com.ixdaria.obc;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class generates a delta file from a given file and checksum file.
 *
 */
public class DeltaFileGenerator extends DeltaFileBase
{
	/**
	 * The output file that this delta will write to.
	 */
	private File outputFile;

	/**
	 * The task monitor for this delta.
	 */
	private TaskMonitor monitor;

	/**
	 * The output stream for the output file.
	 */
	private DataOutputStream output;

	/**
	 * The path displayed in the monitor.
	 */
	private String displayPath;

	
	/**
	 * The checksum file for this delta.
	 */
	private InputStream checksumStream;

	/**
	 * Create a new delta file generator.
	 * 
	 * @param config the delta configuration.
	 * @param monitor the task monitor.
	 * @param sUpdatedFile the path of the updated file (to be diffed).
	 * @param offset the offset.
	 * @param sDisplayPath the path displayed in the monitor.
	 * @param outputFile the output file (delta file).
	 * @param isChksum the checksum input stream.
	 * @param inputStream the input stream for the input file.
	 * @param bufferSize the buffer size.
	 * @param maxChunkSize the maximum chunk size.
	 * 
	 * @throws IOException if a required argument is null.
	 */
	public DeltaFileGenerator(DeltaConfig config, TaskMonitor monitor, String sUpdatedFile, long offset, String sDisplayPath, File outputFile, InputStream isChksum, InputStream inputStream, int bufferSize, long maxChunkSize) throws IOException
	{
		// super must come first, so these null checks run only after DeltaFileBase is built from
		// the same arguments.
		super(config, sUpdatedFile, offset, monitor, inputStream, bufferSize, maxChunkSize);
		
		if (sUpdatedFile == null) throw new IOException("[DeltaFileGenerator.Constructor] sUpdatedFilePath is null");
		if (sDisplayPath == null) throw new IOException("[DeltaFileGenerator.Constructor] sDisplayFilePath is null");
		if (isChksum == null) throw new IOException("[DeltaFileGenerator.Constructor] isChksum is null");

		this.displayPath = sDisplayPath;
		this.monitor = monitor;
		this.outputFile = outputFile;
		this.checksumStream = isChksum;
	}

	@Override
	public DeltaFullPairs getFullPairs(DeltaConfig config) throws DeltaException
	{
		monitor.beginFile(displayPath);

		DeltaFullPairs fullPairs = new DeltaFullPairs();

		try
		{
			fullPairs.read(checksumStream);
		}
		catch (IOException e)
		{
			// Only the message of the IOException is kept.
			throw new DeltaException("[DeltaFileGenerator.getFullPairs] " + e.getMessage());
		}
		finally
		{
			// Runs even when reading the checksums fails, so every beginFile gets a matching
			// endFile.
			monitor.endFile(displayPath);
		}

		return fullPairs;
	}

	@Override
	public void emitUnit(DeltaConfig config, DeltaUnit unit) throws DeltaException
	{
		try
		{
			// The output stream is opened only by a header unit, so the header must be emitted
			// first.
			if (unit instanceof DeltaHeaderUnit && outputFile != null)
			{
				// Create destination directory if it does not exist.
				File destinationDir = outputFile.getParentFile();
				if (destinationDir != null && !destinationDir.exists())
					destinationDir.mkdirs();

				OutputStream outputstream = FileOutputs.open(outputFile.getPath(), 167772160, true);
				output = new DataOutputStream(outputstream);
				
				try
				{
					unit.write(output);
				}
				catch (IOException e)
				{
					try
					{
						output.close();
					}
					catch (IOException ignored)
					{
					}
					throw e;
				}
			}
			else if (unit instanceof DeltaCloseUnit)
			{
				// CLOSE is written before the stream is closed. Units emitted after it go to the
				// closed stream.
				try
				{
					unit.write(output);
				}
				finally
				{
					output.close();
				}
			}
			else
				unit.write(output);
		}
		catch (IOException e)
		{
			throw new DeltaException("[DeltaFileGenerator.emitUnit] " + e.getMessage());
		}
	}
}
