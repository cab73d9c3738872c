/*
 * Merges a list of delta files, called directly or run on a thread. runMergeProcess opens each
 * file as a BlockRandomAccessFile, links the files into a chain of DeltaFileNode objects and calls
 * merge on the last node. Subclasses supply doMerge and may override onMergeCleanup. A listener is
 * registered on the ChecksumGenerator owner for the whole merge and removed afterwards; cancelling
 * goes through the volatile flag that setCancelled writes.
 */
package com.ixdaria.backup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public abstract class DeltaFileMerger implements Runnable, ReadableUnit
{
	private ChecksumGenerator owner;
	
	private ProcessEventListener mergeListener = new DeltaMergeListener(this);
	
	private DeltaFileNode currentMerge;
	private ArrayList deltaFiles;
	
	private volatile boolean cancelled = false;

	// Constructor(s)
	public DeltaFileMerger()
	{
	}

	public DeltaFileMerger(ChecksumGenerator owner, ArrayList deltaFiles)
	{
		this.owner = owner;
		this.deltaFiles = deltaFiles;
	}
	// Constructor(s) - End

	// Method(s) implementing Runnable interface
	public final void run()
	{
		// Exceptions do not escape the thread; they are handed to the owner instead.
		try
		{
			processMerge();
		}
		catch(Exception e)
		{
			if (DEBUG) e.printStackTrace();
			owner.handleError(e);
		}
	}
	// Method(s) implementing Runnable interface - End

	// Method(s)
	abstract public void doMerge(DeltaUnit evt) throws CorruptDeltaException;

	public final void processMerge() throws CorruptDeltaException, IOException
	{
		runMergeProcess();        
	}

	protected void onMergeCleanup() throws IOException
	{
		
	}
	
	public final void runMergeProcess() throws CorruptDeltaException, IOException
	{        
		owner.addProcessListener(mergeListener);
		
		int count = deltaFiles.size();
		BlockRandomAccessFile[] braf = new BlockRandomAccessFile[count];
		boolean merged = false;
		
		try
		{
			try
			{
				DeltaFileNode[] mergers = new DeltaFileNode[count];
						
				// Each delta file is chained onto the one opened before it
				DeltaFileNode nextMerge = null;
				// Example with files f0, f1, f2: node0 links to null, node1 to node0 and node2 to
				// node1, and merging starts from node2, the last file in the list.
				for(int i = 0; i < count; i++)    
				{        
					// Within this method the flag is checked only before each file is opened.
					if (cancelled) throw new DeltaException("");            
					File deltaFile = (File) deltaFiles.get(i);                        
					
					if (DEBUG) System.out.println("[DelteFileMerger.process] DeltaFile" + i + "=" + deltaFile.getAbsolutePath());
		
					braf[i] = new BlockRandomAccessFile(deltaFile, "r", 12, 33554432);
					mergers[i] = new DeltaFileNode(this, braf[i], deltaFile, nextMerge);
					nextMerge = mergers[i];
				}
	
				currentMerge = nextMerge;
				
				currentMerge.merge();
				merged = true;
			}
			catch(CorruptDeltaException e)
			{
				if (DEBUG) e.printStackTrace();
				// Corruption and I/O failures both leave as CorruptDeltaException with a prefixed
				// message.
				throw new CorruptDeltaException("[DeltaFileMerger.process] Error=" + e.getMessage());        
			}
			catch(IOException e)
			{
				if (DEBUG) e.printStackTrace();
				throw new CorruptDeltaException("[DeltaFileMerger.process] IOException=" + e.getMessage());        
			}            
		}
		finally
		{
			try
			{
				// Cleanup runs first; if it throws, the inner finally still closes every opened
				// file and removes the listener.
				onMergeCleanup();
			}
			finally
			{
				boolean closeFailed = false;
				for(int i = 0; i < count; i++)
				{        
					// Null slots are files never opened because an earlier open failed or the
					// merge was cancelled.
					if (braf[i] != null)
					{
						try
						{
							braf[i].closeFile();
						}
						catch(IOException e)
						{
							if (DEBUG) e.printStackTrace();
							closeFailed = true;
						}
					}
				}
				
				owner.removeProcessListener(mergeListener);
				// A close failure is raised only after a successful merge, so it never replaces
				// the exception of a failed one.
				if (closeFailed && merged) throw new IOException("[DeltaFileMerger.process] Fail to close file");
			}
		}
	}
	
	public final boolean isCancelled()
	{
		return cancelled;
	}
	
	/**
	 * Returns the value it set.
	 */
	static final boolean setCancelled(DeltaFileMerger merger, boolean cancelled)
	{
		merger.cancelled = cancelled;
		return cancelled;
	}
	
	// Method(s) - End
}
