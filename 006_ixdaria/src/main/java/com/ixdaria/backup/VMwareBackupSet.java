/*
 * Backs up selected VMware virtual machines by connecting to the hypervisor and matching selected
 * source paths to VMs by UUID within the remaining quota. Each chosen VM is snapshotted in list
 * order on a runner thread. Its files are then pulled through the VM's file copier and registered
 * as entries for an upload job, a local copy job or both. uploadBackupFiles starts the worker
 * threads, calls backupVirtualMachines, then ends input and closes the jobs. Nodes are also
 * collected in fileNodesByPath, which the CachedEntryScanner receives for a final upload pass, and
 * the cancelled flag is checked between most steps to stop early.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.vmware.VMwareBackupManager;
import com.ixdaria.afc.vmware.VMwareLoadNativeLibraryException;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.bset.file.FileRequestGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class VMwareBackupSet extends UploadBackupTask implements CancelCheck, VmListener
{
	/**
	 * Scratch folder made of the set's temp dir plus its id; backupVirtualMachines puts one
	 * subfolder per hypervisor address under it, and the runner adds one per VM below that.
	 */
	private String workingDirPath;
	/**
	 * Maps a parent path to the list of child nodes added under it; filled by addNode and handed
	 * to the scanner at the end of backupVirtualMachines.
	 */
	private HashMap fileNodesByPath = new HashMap();

	public VMwareBackupSet(AppContext context, String msgFilePrefix, String msgObC, String optionFilePath, BackupSetEvent event, String hostname) throws IOException
	{
		this(context, msgFilePrefix, msgObC, optionFilePath, event, hostname, false);
	}
	
	public VMwareBackupSet(AppContext context, String msgFilePrefix, String msgObC, String optionFilePath, BackupSetEvent event, String hostname, boolean checkAutoUpdate) throws IOException
	{
		super(context, msgFilePrefix, msgObC, optionFilePath, event, hostname);
		// msgObC is read as a yyyy-MM-dd-HH-mm-ss timestamp; when the parse yields null the start
		// time falls back to the current clock.
		Date date = DateFormatter.parse(msgObC, "yyyy-MM-dd-HH-mm-ss");
		this.startTime = date == null ? System.currentTimeMillis() : date.getTime();

		// Same folder that deleteWorkingDir removes.
		workingDirPath = new File(backupSet.getTempDir(), backupSet.getId()).getAbsolutePath();
	}

	protected void logStartup()
	{
		// The whole backup runs at minimum thread priority from here on.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		String productTitle = new StringBuffer().append(Platform.productName).append(" (").append(Platform.getBuildInfo()).append(")").toString();
		String obc = AppContext.getProduct().getStartupMessageKey();
		String msg = resource.getMessage(obc, productTitle, "6.3.0.0");
		event.fireLogInfoEvent(msg);
		com.ixdaria.afc.event.BackupLogMessage obEvent = new com.ixdaria.afc.event.BackupLogMessage();
		obEvent.message = msg;
		obEvent.argument = "";
		obEvent.code = -1;
		event.fireLogBackupEvent(obEvent);
		event.fireLogServerInfoEvent(msg);
		event.fireLogLocalInfoEvent(msg);

		String buString = new StringBuffer().append(backupSet.getTitle()).append(" - ").append(backupSet.getServerType()).toString();
		event.fireLogInfoEvent(buString);
		// The event object is reused for the second line, so only its message changes.
		obEvent.message = buString;
		event.fireLogBackupEvent(obEvent);
		event.fireLogServerInfoEvent(buString);
		event.fireLogLocalInfoEvent(buString);

		event.fireStartBackupEvent("");
		event.fireLogStartLocalEvent("");
	}

	protected void uploadBackupFiles() throws VMwareLoadNativeLibraryException, ObcCmdException, RestoreListException, IOException, InterruptedException
	{
		// A cancel before this point returns before any thread is started.
		if (cancelled)
		{
			return;
		}
		BackupSource backupSource = initTasks();
		
		copyThread = null;
		fileThread = null;
		Thread userThread = null;
		// copyTask was built with localCopier in createCopyJob; the copier runs on its own thread,
		// and seed loads skip the begin message.
		if (copyTask != null)
		{
			if (!seedLoad)
			{
				String msg = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("BS_LOCAL_COPY"), resource.getMessage("BS_EXTRA_LOCAL_BEGIN"));
				event.fireLogInfoEvent(msg);
				event.fireLogLocalInfoEvent(msg);
				com.ixdaria.afc.event.BackupLogMessage obEvent = new com.ixdaria.afc.event.BackupLogMessage();
				obEvent.message = msg;
				obEvent.argument = "";
				obEvent.code = -1;
				event.fireLogBackupEvent(obEvent);
				event.fireLogServerInfoEvent(msg);
			}
			copyThread = new Thread(localCopier);
			copyThread.start();
		}

		// The upload handler runs on one thread and a dispatcher named after the backup set on
		// another; the 500 ms pause comes before any VM entry is added.
		if (fileBackupJob != null)
		{
			BackupSetDispatcher dispatcher = new BackupSetDispatcher(event, callback, fileHandler);
			fileThread = new Thread(fileHandler);
			fileThread.start();
			userThread = new Thread(dispatcher, new StringBuffer().append("[Thread][BackupSet Dispatcher][").append(backupSet.getName()).append("]").toString());
			userThread.start();
			Thread.sleep(500L);
		}

		try
		{
			
			backupVirtualMachines(backupSource);
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// Runs even when backupVirtualMachines throws or returns early, so each job gets
			// endInput and its auxiliary or vault task is finished before the joins below.
			if (copyTask != null)
			{
				copyTask.endInput();
				if (auxTask != null)
					auxTask.finish();
			}
			if (fileBackupJob != null)
			{
				fileBackupJob.endInput();
				if (vaultTask != null)
					vaultTask.finish();
			}
		}

		// Only after input has ended: waits for the copier thread, sets local progress to 100%,
		// ensures destinationPath and the set folder exist, then writes the set info and completes
		// the copy.
		if (copyTask != null)
		{
            copyThread.join();
            event.fireSetTotalLocalCopyPercentEvent(new Integer(100));
            localCopier.cleanup();
			File backupFolder = new File(destinationPath);
            try
            {
                if (!FileOps.exists(backupFolder))
                {
                    FileOps.createDirectory(backupFolder, true);
                }

                File backupSetFolder = BackupPathUtil.getBackupSetFolder(destinationPath, backupSet.getId(), destination);
    			if (!FileOps.exists(backupSetFolder))
                {
                    FileOps.createDirectory(backupSetFolder, true);
                }
                BackupSetInfoWriter.write(backupSet, destinationPath);
                localCopier.complete();
                copyTask.close();
    			if (!seedLoad)
    			{
    				String msg = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("BS_LOCAL_COPY"), resource.getMessage("BS_EXTRA_LOCAL_END"));
    				event.fireLogInfoEvent(msg);
    				event.fireLogLocalInfoEvent(msg);
    				com.ixdaria.afc.event.BackupLogMessage obEvent = new com.ixdaria.afc.event.BackupLogMessage();
    				obEvent.message = msg;
    				obEvent.argument = "";
    				obEvent.code = -1;
    				event.fireLogBackupEvent(obEvent);
    				event.fireLogServerInfoEvent(msg);
    			}
            }
            catch (Exception e)
            {
                event.fireLogErrorEvent(e.getMessage());
                event.fireLogLocalErrorEvent(e.getMessage());
            }
            finally
            {
                copyTask.close();
            }
		}
		
		if (fileBackupJob != null)
		{
			// userThread is the dispatcher; progress reaches 100% and the handler and job are
			// closed only after it ends.
			if (userThread != null)
			{
				userThread.join();
			}
			event.fireSetTotalPercentEvent(new Integer(100));

			fileHandler.cleanup();
			fileBackupJob.close();
			System.gc();
			System.runFinalization();
		}

		
	}

	private void backupVirtualMachines(BackupSource backupSource) throws VMwareLoadNativeLibraryException, ObcCmdException, RestoreListException, IOException
	{
		Hypervisor hypervisor = null;
		Vm[] vms = null;

        // Only Windows is handled; elsewhere an error is logged and no VM is backed up.
        if (!Platform.isWindows)
        {
            String message = resource.getMessage("VMWARE_SUPPORTED_ON_WINDOWS_ONLY");
            event.fireLogErrorEvent(message);
            return;
        }

        // tempQuota counts how many more VMs this set may back up; each UUID match below uses one
        // unit.
        int tempQuota = QuotaUtil.getRemainingQuota(context, "VMware Virtualization", backupSet.getId());

        tempFilePath = backupSet.getTempDir();
        
		if (cancelled)
		{
			return;
		}
		
    	try
        {
    		String serverName = backupSet.getHostName();
    		String userId = backupSet.getUserName();
    		String password = backupSet.getPassword();
    		String port = backupSet.getPort();
    		VMwareBackupManager backupManger = VMwareBackupManager.getInstance();
            hypervisor = ConnectionCache.getSession(backupSet.getServerType(), serverName, userId, password, port, backupManger);

        	// Cancellation is checked after each slow step (connecting, listing VMs), so a cancel
        	// returns before any folder is created.
        	if (cancelled)
    		{
    			return;
    		}

            vms = hypervisor.getVms();            
            for (int i = 0; i < vms.length; i++)
            {
            	// Each VM reports to this object, which implements VmListener.
            	vms[i].setListener(this);
            }
            
            if (cancelled)
        	{
        		return;
        	}
        }
        catch (HypervisorException e)
        {
            String message = resource.getMessage("VMWARE_CONNECT_HOST_FAILED");
            event.fireLogErrorEvent(message);
            return;
        }

        // VMSnapshotRunner later creates each VM's own folder inside vmRoot.
        File vmRoot = new File(workingDirPath, hypervisor.getAddress());
        if (!vmRoot.exists())
        {
        	vmRoot.mkdirs();
        }
        String message = resource.getMessage("BS_USING_WORKING_DIR");
        event.fireLogInfoEvent(resource.getMessage("BS_GENERAL_MSG", message, tempFilePath));
        com.ixdaria.afc.event.BackupLogMessage backupEvent = new com.ixdaria.afc.event.BackupLogMessage();
        backupEvent.message = message;
        backupEvent.argument = tempFilePath;
        backupEvent.code = -1;
        event.fireLogBackupEvent(backupEvent);
        event.fireLogLocalInfoEvent(resource.getMessage("BS_GENERAL_MSG", message, tempFilePath));
        event.fireLogServerInfoEvent(resource.getMessage("BS_GENERAL_MSG", message, tempFilePath));
        
        List selectedPaths = backupSet.getSelectedSources();
        List tempVms = new ArrayList(selectedPaths.size());
        // The loop below takes paths in list order, so the order left here decides which VMs fit
        // within the quota.
        QuotaUtil.sortVmsByUuid(context, backupSet.getId(), selectedPaths);
        
        List taskList = new ArrayList(selectedPaths.size());
        
        // A path selects a VM when the path ends with that VM's UUID. Example with tempQuota 1 and
        // two selected VMs: the first match drops the quota to 0 and gets a task; the second lands
        // in tempVms and is reported as quota exceeded.
        pathLoop:
        for (int i = 0; i < selectedPaths.size(); i++)
        {
        	if (cancelled)
        	{
        		return;
        	}
        	String path = (String)selectedPaths.get(i);
        	boolean vmFound = false;
            for (int j = 0; j < vms.length; j++)
            {
                Vm vm = vms[j];                
                if (path.endsWith(vm.getUuid()))
                {
                	if (tempQuota <= 0)
                    {
                		// reported as over quota below, not as missing
                		tempVms.add(vm);
                		continue pathLoop;
                    }
                	tempQuota--;
                    // A matched VM in a non-backupable state ends the whole method with an error
                    // before the runner starts, so no VM in this run is snapshotted.
                    if (vm.getState().isBackupable())
                    {
                    	vmFound = true;
                    	taskList.add(new VMSnapshotTask(this, vmRoot, vm));
                    	break;
                    }
                    else
                    {
                        VmState vmState = vm.getState();
                        String message1 = resource.getMessage("VMWARE_VM_UNBACKUPABLE", vmState.getDescription());
                        event.fireLogErrorEvent(message1);
                        return;
                    }
                }
            }

            // Reached without a match only when no VM UUID is a suffix of the path; the path is
            // reported missing and the loop goes on.
            if (!vmFound)
            {
            	String message1 = resource.getMessage("VM_MISSING_VM", path);
                event.fireLogWarnEvent(message1);
                event.fireLogServerWarnEvent(message1);                
            }
        }
        
        for (int i = 0; i < tempVms.size(); i++)
        {
        	Vm vm = (Vm)tempVms.get(i);
        	String message1 = resource.getMessage("VM_QUOTA_EXCEEDED", vm.getName());
        	event.fireLogWarnEvent(message1);
            event.fireLogServerWarnEvent(message1);  
        }
        // snapshots are taken one VM at a time
        VMSnapshotRunner runner = new VMSnapshotRunner(this, taskList);
        // This thread handles tasks in the same list order as the runner, so spooling one VM can
        // overlap the snapshot of the next.
        Thread runThread = new Thread(runner);
        runThread.start();

        for (int i = 0; i < taskList.size(); i++)
        {
        	VMSnapshotTask task = (VMSnapshotTask)taskList.get(i);
        	// join can return at once when the runner has not started this task's thread yet; the
        	// 500 ms sleep then keeps the polling going until done is set.
        	while (!task.done)
            {
            	try
				{
            		task.thread.join();
					Thread.sleep(500L);
				}
                catch (InterruptedException e)
				{
				}
            }
            // A failed snapshot only logs its error, and the loop continues with the next VM.
            if (task.error == null)
            {
                // The cast requires each Vm from the hypervisor to be a VmSnapshotBackup.
                VmSnapshotBackup tmpVm = (VmSnapshotBackup)task.vm;
                
                String vmName = tmpVm.getName();
            	String message1 = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resource.getMessage("VMWARE_BACKUP_VM_SPOOL_STARTED", vmName));
                com.ixdaria.afc.event.BackupLogMessage backupEvent1 = new com.ixdaria.afc.event.BackupLogMessage();
                backupEvent1.message = message1;
                backupEvent1.argument = "";
                backupEvent1.code = -1;
                event.fireLogBackupEvent(backupEvent1);
                event.fireLogInfoEvent(message1);                
            	
                Set snapshotFiles;
				try
				{					
					// Receives the snapshot file names gathered by the task; the returned set is
					// appended to the VM folder properties. On failure this VM's upload, waiting
					// and temp-file deletion are all skipped.
					snapshotFiles = tmpVm.backupRemotely(task.vmDir.getAbsolutePath(), task.snapshotFiles, event, resource, this);
					
				}
				catch (Exception e1)
				{
					String message2 = resource.getMessage("VMWARE_BACKUP_VM_SPOOL_FAILED") + "\n(" + e1.getMessage() + ")";
                    event.fireLogErrorEvent(message2);
                    continue;
				}
				
                VmFileCopier copier = tmpVm.getFileCopier();                
                DatastoreVolume volume = null;
                
            	// The volume is the resource whose bracketed prefix matches the VM's datastore
            	// name; its path plus the VM name becomes vmFolderPhysical.
            	HypervisorResource[] resources = hypervisor.getResources();
                for (int k = 0; k < resources.length; k++)
                {
                	if (((DatastoreVolume)resources[k]).hasBracketedPrefix(tmpVm.getDatastoreName()))
                	{
                		volume = (DatastoreVolume)resources[k];
                		break;
                	}
                }
                
                String vmPath = volume.getPath() + tmpVm.getName();

                // The hypervisor and VM folder nodes are added before any file node of this VM.
                addVmFolderNodes(tmpVm.getHost().getAddress(), tmpVm.getUuid(), tmpVm.getName(), tmpVm.getDatastoreName(), vmPath, snapshotFiles);

            	// Keep track of the currently submitted file name being
                // backed up
                int fileCounter = 0;
                // lastFileCount is how many copied files already became nodes; submissionIndex is
                // the last one handled, equal to lastFileCount - 1 after each pass.
                int lastFileCount = 0;
                int submissionIndex = -1;
                // Polls the copier with the count already seen and stops on an error or on a pass
                // with no new files. Example: counts 3, 5, 5 add files 0-2, then 3-4, then stop.
                while (true)
                {
	                copier.waitForFiles(lastFileCount);	                
	                if (copier.getError() != null)
	                {
	                    // A copier error while cancelled returns silently; otherwise it is logged
	                    // and the VM still goes on to waiting and completion logging.
	                    if (cancelled)
                        {
                    		return;
                        }
	                    event.fireLogErrorEvent(copier.getError());
	                    break;
	                }
 
	                List files = copier.getCopiedFiles();
	                fileCounter = files.size();
	                
	                if (fileCounter == lastFileCount)
	                {
	                	break;
	                }
	                
	                for (int fileIndex = 0; fileIndex < (fileCounter - lastFileCount); fileIndex++)
	    		    {               
	                    submissionIndex++;
	                    String file = (String)files.get(submissionIndex);

	    			    // Each copied path maps to the same file name inside the VM's local
	    			    // folder, with entry name address/vmName/fileName.
	    			    File backupFile = new File(task.vmDir, PathUtil.getFileName(file));
	                    String entryName = hypervisor.getAddress() + "/" + tmpVm.getName() + "/" + backupFile.getName();
	                    // The first copied path ending with this name gives the file's datastore
	                    // folder; the resource whose path starts it turns that folder into
	                    // bracketed form.
	                    String itemFolderName = findMatchingPath(backupFile.getName(), copier.getCopiedFiles());
	                    if (itemFolderName != null)
	                    {
		                    itemFolderName = PathUtil.getParentPath(itemFolderName);
	                    }
	                    String itemFolderPhysicalName = null;
	                    for (int l = 0; l < resources.length; l++)
	                    {
	                    	HypervisorResource resource = resources[l];
	                    	if (itemFolderName.startsWith(resource.getPath()))
	                    	{
	                    		itemFolderPhysicalName = ((DatastoreVolume)resource).toBracketedPath(itemFolderName);
	                    		break;
	                    	}
	                    }

	                    addVmFileNode(backupFile, entryName, itemFolderName, itemFolderPhysicalName);
	                }                         
	                lastFileCount = fileCounter;
                }
             
				// Waits for each handler to report completion, so the completion message and
				// temp-file deletion below come after they finish.
				if (fileHandler != null)
				{
					waitUntilDone(fileHandler);
				}
				if (localCopier != null)
				{
					// The copy job is flushed first so pending entries are handed on before the
					// wait starts.
					copyTask.flush();
					waitUntilDone(localCopier);
				}

                String message2 = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("VMWARE_UPLOAD_VM", vmName), resource.getMessage("BS_COMPLETE"));
                com.ixdaria.afc.event.BackupLogMessage ebrobEvent = new com.ixdaria.afc.event.BackupLogMessage();
                ebrobEvent.message = message2;
                ebrobEvent.argument = "";
                ebrobEvent.code = -1;
                event.fireLogBackupEvent(ebrobEvent);
                event.fireLogInfoEvent(message2);
                
            	// delete temporary files
    	        if (backupSet.isDeleteTempFiles())
    	        {    	    	    	        	
    	    	    String message3 = resource.getMessage("BS_DELETE_TEMP_FILE");
    	            String deleteMessage = resource.getMessage("BS_GENERAL_MSG", message3, task.vmDir.getAbsolutePath());
    	            event.fireLogInfoEvent(deleteMessage);
    	            event.fireLogLocalInfoEvent(deleteMessage);
    	            com.ixdaria.afc.event.BackupLogMessage backupEvent3 = new com.ixdaria.afc.event.BackupLogMessage();
    	            backupEvent3.message = message3;
    	            backupEvent3.argument = tempFilePath;
    	            backupEvent3.code = -1;
    	            event.fireLogBackupEvent(backupEvent3);
    	            event.fireLogServerInfoEvent(message3);    	            
    	            // Only direct children of vmDir are deleted before the folder itself, matching
    	            // addVmFileNode's refusal of sub-directories.
    	            File[] f = task.vmDir.listFiles();    	            
    	            for (int j = 0; j < f.length; j++)
    	            {        	            	
    	            	f[j].delete();
    	            }  	
    	            task.vmDir.delete();
    	        }    	        
            }
            else
            {             	            	
            	String message1 = resource.getMessage("VMWARE_BACKUP_VM_TAKE_SNAPSHOT_FAILED") + "\n" + task.error.getMessage();
                event.fireLogErrorEvent(message1);
            }
        }     
        

		// After all VMs, each active job gets one UploadWatcher pass; the scanner is first given
		// the collected node map, and the cast relies on initTasks returning a CachedEntryScanner.
		if (fileHandler != null)
        {			
			((CachedEntryScanner)backupSource).setEntriesByPath(fileNodesByPath);
            new UploadWatcher(fileBackupJob, backupSource, event).upload(backupSet, new ArrayList(), true);
        }
		if (localCopier != null)
		{
			((CachedEntryScanner)backupSource).setEntriesByPath(fileNodesByPath);
            new UploadWatcher(copyTask, backupSource, event).upload(backupSet, new ArrayList(), true);
		}
	}

	/**
	 * Sleeps 2 s, then polls each second until the handler reports completion or the set is
	 * cancelled; interrupts are ignored, so every call waits at least 3 s.
	 */
	private void waitUntilDone(FileRequestGenerator backupHandler)
	{
		if (backupHandler != null)
        {
			try
			{
				Thread.sleep(2000L);
			}
			catch (InterruptedException e1)
			{
			}
		    do
		    {
		    	try
				{
					Thread.sleep(1000L);
				}
				catch (InterruptedException e)
				{
				}
		    }
		    while (!cancelled && !backupHandler.isCompleted());
        }
	}
	
	/**
	 * Builds the two directory nodes (type T, size 0, kind 2) above a VM's files: a
	 * HYPERVISOR_NODE for the address under the empty parent name, and a VMFOLDER_NODE with entry
	 * name address/vmName under the address. Each is added to whichever jobs exist and to
	 * fileNodesByPath.
	 */
	private void addVmFolderNodes(
			String address, 
			String vmid, 
			String vmName,
			String datastoreName,
			String vmPath, 
			Set vmFiles)
	{
		String parentName = "";


		File host = new File(address);
		BackupFileLocal agent = convertFileToBackupFile(host, address);
		agent.setType("T");
		agent.setSize(0L);
		agent.setFullSize(0L);
		agent.setSizeText(Long.toString(0));
		agent.setProperties("");
		agent.setNodeType("HYPERVISOR_NODE");
		agent.setKind((byte)2);		

		if (copyTask != null)
		{
			copyTask.addEntry(agent);
		}
		if (fileBackupJob != null)
		{
			fileBackupJob.addEntry(agent);
		}
		addNode(parentName, agent);
		parentName = address;
		
		File vmFolder = new File(vmPath);
		BackupFileLocal node = convertFileToBackupFile(vmFolder, address + "/" + vmName);
		node.setType("T");
		node.setSize(0L);
		node.setFullSize(0L);
		node.setSizeText(Long.toString(0));
		
		// Properties are key=value pairs joined by '|', followed by each vmFiles entry in set
		// order, e.g. uuid=U|vmName=web|vmFolderPhysical=P|a.vmdk|b.vmx.
		String vmInfo = "uuid=" + vmid + "|" +
						"vmName" + 
						"=" + vmName + "|" +
    					"vmFolderPhysical" + 
						"=" + vmPath;
		Object[] vmfs = vmFiles.toArray();
		for (int i = 0; i < vmfs.length; i++)
		{
			 vmInfo += "|" + vmfs[i];
		}
		
		node.setProperties(vmInfo);
		
		node.setNodeType("VMFOLDER_NODE");
		node.setDisplayName(datastoreName);
		node.setKind((byte)2);
	
		if (copyTask != null)
		{
			copyTask.addEntry(node);
		}
		if (fileBackupJob != null)
		{
			fileBackupJob.addEntry(node);
		}
		addNode(parentName, node);

	}
	
	/**
	 * Linear scan returning the first path ending with the name, or null when none does.
	 */
	private String findMatchingPath(String vmFileName, List files)
	{
		
		for (int i = 0; i < files.size(); i++)
		{
			String file = (String)files.get(i);
			if (file.endsWith(vmFileName))
			{
				
				return file;
			}
		}
		return null;
	}

	/**
	 * Plain files get type F, size, modification time, itemFolderPhysical properties and a display
	 * name of folder plus file name. A directory raises an exception that sneakyThrow passes on
	 * undeclared. A path that is neither keeps the defaults from convertFileToBackupFile and is
	 * still added.
	 */
	protected void addVmFileNode(File file, String entryName, String itemFolderName, String itemFolderPhysicalName)
	{
        try
        {
            BackupFileLocal node = convertFileToBackupFile(file, entryName);
            if (file.isFile())
            {
                node.setType("F");
                node.setLastModified(Long.toString(file.lastModified()));
                node.setSize(file.length());
                node.setFullSize(file.length());

                String msg = "" + file.length();

                node.setSizeText(msg);
                node.setProperties(new StringBuffer().append("itemFolderPhysical=").append(itemFolderPhysicalName).toString());

                node.setNodeType("VMFILE_NODE");

                node.setDisplayName(new StringBuffer().append(itemFolderName).append(file.getName()).toString());

                node.setKind((byte)2);
            }
            else if (file.isDirectory())
            {
            	throw new Exception("Sub-directory under vm folder is not support!");
            }

            if (copyTask != null)
            {
                copyTask.addEntry(node);
            }
            if (fileBackupJob != null)
            {
                fileBackupJob.addEntry(node);
            }
            String parentName = PathUtil.getParentPath(entryName);
            // The key is the parent path without its final character; for example a parent of
            // host/vm/ gives the key host/vm.
            addNode(parentName.substring(0, parentName.length() - 1), node);
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
	}

	/**
	 * Removes the temp-dir/set-id folder that workingDirPath names, with every VM folder in it.
	 */
	protected void deleteWorkingDir()
	{
		File workingDir = new File(backupSet.getTempDir(), backupSet.getId());
		workingDir.getAbsolutePath();
        FileOps.deleteRecursively(workingDir);
	}

	protected void createFileHandler()
	{
		fileHandler = new FileBackupSetHandler(event, backupSet, destination, callback, digestHolder, context, options);
	}

	protected void createBackupJob(boolean rollForward) throws IOException, ParserConfigurationException, SAXException
	{
		// Relies on fileHandler being the FileBackupSetHandler made by createFileHandler.
		fileBackupJob = new FileBackupJob(context, backupSet, vaultTask, event, fileType, (FileBackupSetHandler) fileHandler);
	}

	protected void createCopyJob(boolean rollForward) throws IOException, ParserConfigurationException, SAXException
	{
		copyTask = new FileCopyJob(context, backupSet, auxTask, event, fileType, rollForward, offsite, localCopier);
	}

    /**
     * Sends a start-backup request and reads one reply line. Any reply other than exactly
     * <Reply><OK/></Reply>, or any send failure, becomes an interrupted-by-system event with that
     * message instead of an exception.
     */
    protected void logStartBackup()
    {
        if (cancelled)
        {
            return;
        }
        try
        {
            BackupSetConnection c = context.getConnection();
            String host = c.getHost();
            String port = c.getPort();
            LogStartBackup reply = new LogStartBackup(host, port, backupSet.getId(), this.destination, this.getBackupJob(), digestHolder.getDigest(), this.context);
            InputStream data = reply.send();
            BufferedReader buff = new BufferedReader(new InputStreamReader(data));
            String r;
            try
            {
                r = buff.readLine();
            }
            finally
            {
                buff.close();
            }
            if (!"<Reply><OK/></Reply>".equals(r))
            {
                throw new Exception(r);
            }
        }
        catch (Exception err)
        {
            String errMessage = resource.getMessage("BS_LOG_START_ERROR", err.getMessage());
            event.fireInterruptedBySystemEvent(errMessage);
        }
    }
    
	protected void logCompleteBackup()
	{
		BackupSetOptions q = context.getBackupSetOptions();
		String host = q.getHost();
		String port = q.getPort();
		String token = backupSet.getId();
		// The last backup time and settings are saved only when the completion request succeeds;
		// the local end event fires either way.
		try
		{
			new LogCompleteBackup(host, port, token, this.destination, this.digestHolder.getDigest(), stopMessageKey, this.context).send(event);
			backupSet.setLastBackupTime(System.currentTimeMillis());
			saveSettings(context);
		}
		catch (Exception e)
		{
			event.fireLogErrorEvent(e.getMessage());
		}
		
		event.fireLogEndLocalEvent(stopMessageKey);
	}

	/**
	 * Stores a clone of the node. Each update copies the existing list into a new one before
	 * adding, and a node equal to one already listed under that parent is not added again.
	 */
	private void addNode(String parentName, BackupFileLocal node)
	{
		BackupFileLocal bkFile = (BackupFileLocal) node.clone();
        if (fileNodesByPath.containsKey(parentName))
        {
            List files = new ArrayList(
                    (ArrayList) fileNodesByPath.get(parentName));

            if (!files.contains(bkFile))
            {
		        files.add(bkFile);
                fileNodesByPath.put(parentName, files);
		}
        }
		else
		{
			ArrayList files = new ArrayList();
			files.add(bkFile);
			fileNodesByPath.put(parentName, files);
		}
	}
	
	protected BackupSource initTasks() throws IOException
	{
		// backupVirtualMachines casts this to CachedEntryScanner, so overrides must keep that
		// type.
		return new CachedEntryScanner(resource, backupSet, event, startTime, isRollForward());
	}
	
	/**
	 * Lets collaborators given this object, such as backupRemotely, poll the cancelled flag.
	 */
	public boolean isCancelled()
	{
		return cancelled;
	}

	// rethrows a checked throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The generic cast is erased, so the original throwable propagates unchanged; the
		// RuntimeException return type only lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}
}
