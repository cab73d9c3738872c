package com.ixdaria.obc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This class merges multiple difference files into one delta file. . .
 * 
 */
public abstract class DeltaFileMerger implements DeltaElement, Runnable
{
	/**
	 * The arraylist of delta files to merge.
	 */
	private ArrayList files;

	/**
	 * The newest delta's cursor. Its merge() drives the older cursors through previous.
	 */
	private DeltaFileCursor lastMerger;

	/**
	 * The merge operation cancelled?
	 */
	private boolean cancelled;

	/**
	 * The task listener. . .
	 */
	private TaskListener listener;

	/**
	 * The monitor. . .
	 */
	private TaskMonitor monitor;

	/**
	 * The delta file handles (optional). . .
	 */
	private ArrayList handles;

	/**
	 * Stub for subclasses.
	 */
	public DeltaFileMerger()
	{
		cancelled = false;
		listener = new MergerListener(this);
	}

	/**
	 * Create a new delta file merger with the specified delta files. . .
	 * 
	 * @param _monitor
	 *            the task monitor.
	 * @param _files
	 *            the array of delta files to merge.
	 * @param _handles
	 *            the array of handles to the difference files (may be null).
	 */
	public DeltaFileMerger(TaskMonitor _monitor, ArrayList _files, ArrayList _handles)
	{
		listener = new MergerListener(this);
		monitor = _monitor;
		files = _files;
		handles = _handles;
		cancelled = false;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		// Exceptions go to the monitor instead of the caller. endTask runs in both cases.
		monitor.beginTask("");

		try
		{
			execute();
		}
		catch (Exception e)
		{
			if (DEBUG) e.printStackTrace();

			monitor.reportError(e);
		}

		monitor.endTask("");
	}

	/**
	 * Execute the merge.
	 */
	public void execute() throws DeltaException, IOException
	{
		process();
	}

	/**
	 * Called when the merge operation is complete.
	 */
	protected void onMergeComplete()
	{}

	/**
	 * Perform the merge.
	 * 
	 * @throws DeltaException
	 *             if there is an error while merging the delta file(s).
	 * @throws IOException
	 *             if a delta file cannot be closed.
	 */
	public void process() throws DeltaException, IOException
	{
		monitor.addListener(listener);

		int iLen = files.size();
		DeltaInputFile inputFiles[] = new DeltaInputFile[iLen];
		boolean merged = false;

		try
		{
			DeltaFileCursor mergers[] = new DeltaFileCursor[iLen];

			// Create the FileMergers
			DeltaFileCursor previous = null;
			// Files are ordered oldest first. The first cursor gets previous null, and its USE
			// units pass through unchanged.
			for (int i = 0; i < iLen; i++)
			{
				if (cancelled) throw new DeltaCancelledException("");

				File file = (File) files.get(i);
				if(DEBUG) System.out.println("[DelteFileMerger.process] DeltaFile" + i + "=" + file.getAbsolutePath());

				// handles, when given, must line up index for index with files. They are closed in
				// finally like opened files.
				if (handles != null)
					inputFiles[i] = (DeltaInputFile)handles.get(i);
				else
					inputFiles[i]  = new DeltaInputFile(file, "r", 12, 33554432);

				mergers[i] = new DeltaFileCursor(this, inputFiles[i], file, previous);

				previous = mergers[i];
			}
			// At least one file is required, otherwise lastMerger is null here.
			lastMerger = previous;
			
			
			// Merge the deltas to the output.
			lastMerger.merge();
			merged = true;
		}
		catch (DeltaException de)
		{
			de.printStackTrace();
			throw new DeltaException("[DeltaFileMerger.process] Error=" + de.getMessage(), de);
		}
		catch (IOException e)
		{
			if(DEBUG)
				e.printStackTrace();
			
			// This message is rethrown unchanged so callers can recognise it. Other IOExceptions
			// are wrapped.
			if ("NotInGZipFormat".equals(e.getMessage()))
				throw e;
			else
				throw new DeltaException("[DeltaFileMerger.process] IOException=" + e.getMessage());
			
		}
		finally
		{
			// Runs before the inputs are closed, on success, failure or cancellation.
			onMergeComplete();
			boolean closeFailed = false;
			for (int i = 0; i < iLen; i++)
			{
				try
				{
					if (inputFiles[i] != null)
						inputFiles[i].closeFile();
				}
				catch (IOException e)
				{
					if (DEBUG) e.printStackTrace();
					closeFailed = true;
				}
			}
			monitor.removeListener(listener);
			if (closeFailed && merged) throw new IOException("[DeltaFileMerger.process] Fail to close file");
		}
	}

	public abstract void handleUnit(DeltaUnit unit);

	/**
	 * Is the operation cancelled?
	 * 
	 * @return the boolean cancelled?
	 */
	public boolean isCancelled()
	{
		return cancelled;
	}
}
