package com.ixdaria.backup;

import com.ixdaria.afc.vmware.VmGate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies disk image files from the hypervisor to remote backup storage,
 * then removes the backup snapshot.
 * <p>
 * This class assumes the hypervisor snapshot already exists.
 * </p>
 */
public class VmFileCopier implements Runnable 
{
	VSphereConnection session;
	RemoteStorage copier;
	String destDir;
	
	String vmxPath;
	
	/** List of file names that need to be copied. */ 
	List fileNames;
	/** Successfully copied files are added to this list. */
	List copiedFiles;
	
	/** True while the thread is running. */
	private boolean running;
	private final Object lock = new Object();
	/** Exception that stopped the thread, or null if it is doing fine. */
	Exception error;
	
	VmListener hypervisorConfig;
	
	CancelCheck listener;

	/**
	 * Copies disk image files from the hypervisor to the given remote storage.
	 * <b>This class assumes the snapshot has already been created.</b>  
	 * <p>
	 * The snapshot is removed when copying is done.
	 * </p>
	 * 
	 * @param dest  remote storage to copy to
	 * @param vmxPath path of the VM whose backup snapshot is removed afterwards
	 * @param fileNames files to copy
	 * @param copiedFiles files that already have been copied.  The files that are copied will be added to this list.
	 * @param listener passed to the remote storage for each copied file.
	 */
	public VmFileCopier(VSphereConnection session, RemoteStorage dest, String destDir, String vmxPath, List fileNames, List copiedFiles, VmListener hypervisorConfig, CancelCheck listener)
	{
		this.session = session;
		this.copier = dest;
		this.destDir = destDir;
		
		this.vmxPath = vmxPath;
		this.fileNames = fileNames;
		this.copiedFiles = copiedFiles;
		running = true;
		error = null;
		
		
		this.hypervisorConfig = hypervisorConfig;
		this.listener = listener;
	}
	
	/** Waits until more than the given number of files have been copied, or until the thread stops. */
	public void waitForFiles(int listenerIndex)
	{
		while (true)
		{
			// Wait briefly for a change to the list
			int modCount = -1;
			synchronized (lock) 
			{
				try 
				{
					lock.wait(1500);
				}
				catch (InterruptedException e) 
				{
				}
				
				if (!running)
					return;
				
				modCount = copiedFiles.size();
			}
			
			if (modCount > listenerIndex)
				return;
		}
	}
	
	/**
	 * @return an Exception if one occurred, or null if all is well.
	 */
	public Exception getError()
	{
		return error;
	}
	
	/**
	 * @return a list of file names that have been copied.
	 */
	public List getCopiedFiles()
	{
		return copiedFiles;
	}
	
	public void run() 
	{
		try 
		{
			synchronized (lock) 
			{
				running = true;
			}
			
			// Make a copy of the list
			List copy = new ArrayList(copiedFiles.size());
			copy.addAll(copiedFiles);
		
			// Clear "copiedFiles" so we can start adding to it
			synchronized (lock) 
			{
				copiedFiles.clear();
			}

			for (int i=0; i<fileNames.size(); i++)
			{
				if (i > 0)
				{
					// After the first file, put the previously copied files back into the list.
					if (copy.size() > 0)
					{
						synchronized (lock) 
						{
							copiedFiles.addAll(copy);
						}
						copy.clear();						
					}
				}
			
				String jobContext = (String) fileNames.get(i);
				if (!copiedFiles.contains(jobContext))
				{
					String jobType = PathUtil.getParentPath(jobContext);
					String sourceFile = PathUtil.getFileName(jobContext);
					
					try
					{
						copyOne(copier, jobType, sourceFile, destDir, copiedFiles, listener);
						
						// We've updated the list so there might be a thread waiting in waitForFiles()
						synchronized (lock) 
						{
							lock.notify();
						}					
					}
					catch (IOException e)
					{
						error = new IOException("Cannot remotely copy file from hypervisor (code 9205). File: " + jobContext + "\n" + e.getMessage());
						return;
					}
				}
			}
			
			// Remove the backup snapshot from the hypervisor.
			VmGate gate = new VmGate();
			long vslogin[] = new long[2];
			if (gate.loginHypervisor(session.url, session.username2, session.password, vslogin) == 0)
			{
				gate.removeSnapshot(vmxPath, "__snapshot_for_backup__", vslogin);
				
				gate.logoutHypervisor(vslogin);
			}
		}
		finally
		{			
			if (copier != null)
			{
				try
				{
					copier.disconnect();
				}
				catch (IOException e)
				{
				}
			}
			
			// At this point copying is done.
			synchronized (lock) 
			{
				running = false;
			}
		}
	}

	/** 
	 * Copies one file and adds it to the copied files list.
	 **/
	private void copyOne(RemoteStorage dest, String jobType, String sourceFileName, String destDir, List copiedFiles, CancelCheck listener) throws IOException
	{
		dest.putFileWithProgress(jobType, sourceFileName, destDir, listener);

		synchronized (lock) 
		{
			copiedFiles.add(jobType + sourceFileName);
		}
	}
}
