/*
 * Writes a merged delta as a sequence of delta units passed to doMerge in order. An OpenDeltaUnit
 * opens the output and is written to it, later units are written to the same output, and a
 * CloseDeltaUnit is written and then closes it. The output is the merge file when one is set,
 * otherwise an external stream, otherwise a pipe. onMergeCleanup closes an output left open, but
 * leaves any output over an external stream to its owner.
 */
package com.ixdaria.backup;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;

public class MergeDeltaFileGenerator
	extends DeltaFileMerger
	implements ReadableUnit
{
	private final int bufferSize;
	private DataOutputStream output;
	private OutputStream outputStream;
	private File mergeFile;
	private PipedInputStream pipeInput;
	private boolean closed;

	public MergeDeltaFileGenerator(ChecksumGenerator checksumgen, ArrayList mergedelta, File mergefile)
		throws CorruptDeltaException
	{
		super(checksumgen, mergedelta);
		// 0x8000 gives a 32768-byte write buffer for the merge file.
		bufferSize = 0x8000;
		closed = false;
		// A null merge file is rejected here, before any unit is merged.
		if (mergefile == null)
		{
			throw new CorruptDeltaException("[MergeDeltaFileGenerator.init] fMergeFile is null");
		}
		else
		{
			mergeFile = mergefile;
			return;
		}
	}

	public final void doMerge(DeltaUnit deltaunit)
		throws CorruptDeltaException
	{
		try
		{
			// An OpenDeltaUnit must arrive first; any other unit before it finds output null, and
			// the resulting NullPointerException is reported as a CorruptDeltaException.
			if (deltaunit instanceof OpenDeltaUnit)
			{
				if (mergeFile != null)
				{
					File parent = mergeFile.getParentFile();
					if (parent != null && !parent.exists())
					{
						// Missing parent directories are created before the file is opened.
						parent.mkdirs();
					}
					BufferedOutputStream buffer = new BufferedOutputStream(new PreallocatedFileOutputStream(mergeFile.getPath()), bufferSize);
					output = new DataOutputStream(buffer);
				}
				else if (outputStream != null)
				{
					output = new DataOutputStream(outputStream);
				}
				else
				{
					PipedOutputStream piped = new PipedOutputStream(pipeInput);
					output = new DataOutputStream(piped);
				}
				deltaunit.writeUnit(output);
			}
			else if (deltaunit instanceof CloseDeltaUnit)
			{
				deltaunit.writeUnit(output);
				// closed is recorded so onMergeCleanup does not close the same stream twice.
				if (outputStream == null)
				{
					output.close();
					closed = true;
				}
			}
			else
			{
				deltaunit.writeUnit(output);
			}
		}
		catch (Exception excptn)
		{
			// Any failure, I/O included, is rethrown as a CorruptDeltaException that carries only
			// the original message; the stack trace is printed only when DEBUG is set.
			if (ReadableUnit.DEBUG)
			{
				excptn.printStackTrace();
			}

			throw new CorruptDeltaException((new StringBuffer()).append("[MergeDeltaFileGenerator.emitUnit] ").append(excptn.getMessage()).toString());
		}
	}

	protected final void onMergeCleanup()
		throws IOException
	{
		if (outputStream != null)
		{
			return;
		}
		else
		{
			if (!closed && output != null)
			{
				output.close();
			}
			return;
		}
	}
}
