/*
 * Runs a backup job for the virtual machines on one host connection, feeding each machine's
 * folder, config files and disks to an upload task, a seed-load task, or both. logBackupStart
 * creates vmHost, and the later steps that reach the host assume it has run. uploadBackupFiles
 * starts the worker threads and calls backupVms, which matches the set's VM folders to the host's
 * machines and calls backupVm for each one. backupVm either calls registerVm and unregisterVm
 * around the copy or takes and removes a snapshot, then hands entries to addVmNodes and addVmFile.
 * Each entry given to uploadTask is cloned into localNodes, and each one given to seedLoadTask
 * into remoteNodes, keyed by parent path, for the final ShallUploadSyncer passes.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupToLocalTask;
import com.ixdaria.obc.core.bset.file.RequestGenerator;
import com.ixdaria.obc.core.bset.file.VirtualMachineFile;
import com.ixdaria.obc.core.bset.rpc.BackupSetDispatcher;
import com.ixdaria.obc.core.bset.rpc.EndBackup;
import com.ixdaria.obc.core.bset.rpc.StartBackupRequest2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

public class UploadVMwareCmd extends RollForwardBackupTask implements VmHostConstants
{
	/**
	 * Set by logBackupStart. Until then it is null, so createFileBackupTask, createLocalBackupTask
	 * and every backup step that reaches the host depend on logBackupStart having run first.
	 */
	private VmHost vmHost;

	/**
	 * Absolute path of the set's temp directory plus the set id. Saved config files are written
	 * here; onStart deletes it, and backupVms deletes it again when the set asks for temp-file
	 * removal.
	 */
	private String tempDir;
	/**
	 * One instance is added to event at the end of logBackupStart and removed in logEndBackup, so
	 * removal matches the listener that was added.
	 */
	private EventListener listener = new SkippedDiskListener(this);
	/**
	 * Parent path mapped to an ArrayList of cloned BackupFile entries sent to uploadTask. Filled
	 * by addLocalNode and given to the scanner before the upload-side syncer runs.
	 */
	private HashMap localNodes = new HashMap();
	/**
	 * Same layout as localNodes, but it holds the entries sent to seedLoadTask. Filled by
	 * addRemoteNode.
	 */
	private HashMap remoteNodes = new HashMap();


	/**
	 * Same as the seven-argument constructor, with false as the last argument.
	 */
	public UploadVMwareCmd(BackupContext context, String backupMode, String backupTime, String stopMessageKey, BackupSetEvent event, String sessionName) throws IOException
	{
	    this(context, backupMode, backupTime, stopMessageKey, event, sessionName, false);
	}
    /**
     * Constructor to create an object for uploading files.
     */
    public UploadVMwareCmd(BackupContext context, String backupMode, String backupTime, String stopMessageKey, BackupSetEvent event, String sessionName, boolean isVMwareRelease) throws IOException
    {
        // The super constructor must run first because backupSet and the other inherited fields
        // read below are set there.
        super(context, backupMode, backupTime, stopMessageKey, event, sessionName);

        // If backupTime does not parse into a Date and null comes back, the roll-forward time
        // falls back to the current clock.
        Date d = DateFormatter.parse(backupTime, "yyyy-MM-dd-HH-mm-ss");
        rollForwardTime = (d == null ? System.currentTimeMillis() : d.getTime());
        // The per-set temp folder is <set temp directory>/<set id>, stored as an absolute path so
        // later File objects do not depend on the working directory.
        tempDir = new File(backupSet.getTempDirectory(), backupSet.getId()).getAbsolutePath();
    }

    /**
     * Logs the start banner and connects to the host. A failure to connect stops the job before
     * any start event fires.
     */
    protected void logBackupStart()
    {
        // Lowers the priority of the calling thread for the rest of the work it does, which
        // includes the per-VM loop run later from uploadBackupFiles.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        String msg = AppConfig.APP_NAME + " (" + AppConfig.getVersion() + ")";
        msg = resource.getMessage(context.getEdition().getStartMessageKey(), msg, "6.9.0.0");

        // This event object is reused at the host-version step, where only its message is changed
        // before it is fired again.
        LogBackupEvent logBackupEvent = new LogBackupEvent();
        logBackupEvent.message = msg;
        logBackupEvent.detail = "";
        logBackupEvent.code = -1;
        event.fireLogBackupEvent(logBackupEvent);
        event.fireLogLocalInfoEvent(msg);
        event.fireLogInfoEvent(msg);
        event.fireLogServerInfoEvent(msg);

        try
        {
            // Any Throwable from host creation, including an Error, is wrapped in a
            // RuntimeException that keeps the original as its cause. The fire calls and the
            // listener registration below are then skipped.
            vmHost = VmHost.createHost(backupSet.getVmHost(), backupSet.getVmUser(), backupSet.getVmPassword(), backupSet.getVmPort(), backupSet.getVmHostOptions(), event, VmType.fromAppVersion(backupSet.getVmAppVersion()));
        }
        catch(Throwable t)
        {
            RuntimeException ioe = new RuntimeException("[UploadVMwareCmd.startBackup] Fail to produce VMHost");
            ioe.initCause(t);
            throw ioe;
        }
        // The host version goes out on the same four log channels as the banner.
        String vmVersion = vmHost.getVersion();
        logBackupEvent.message = vmVersion;
        event.fireLogBackupEvent(logBackupEvent);
        event.fireLogLocalInfoEvent(vmVersion);
        event.fireLogInfoEvent(vmVersion);
        event.fireLogServerInfoEvent(vmVersion);
        
        // Builds the workstation display name, a space and a fixed version. A host whose version
        // string starts with that text gets an upgrade warning, but the job still continues.
        String oldVmWorkstation = new StringBuffer()
            .append(VmType.VM_WORKSTATION.getDisplayName()).append(" ")
            .append("6.0").toString();
        if (vmHost.getVersion().startsWith(oldVmWorkstation)) {
            event.fireLogWarnEvent(resource.getMessage("VM_WORKSTATION_VERSION_UPGRADE"));
        }

        event.fireStartBackupEvent("");
        event.fireLogStartLocalEvent("");

        // The timer started here is stopped in logEndBackup. The listener is added last, so it
        // only hears events fired after a successful connection.
        JobTimer.start();
        event.addListener(listener);
    }

    /**
     * Starts the consumer threads, feeds every VM through backupVms, ends input, and then waits
     * for the local-copy and upload sides to finish. A cancelled job returns before any thread
     * starts.
     */
    protected void uploadBackupFiles() throws IOException, InterruptedException
    {
        if (cancelled)
        {
            return;
        }
        // The returned worker is a CachedFileScanner, and backupVms casts it to that type when it
        // hands over the node maps.
        BackupFileSource files = createWorker();
        Thread syncThread = null;
        // The local-copy thread runs localBackupTask, even though the guard tests seedLoadTask.
        // Its begin message is skipped in seed-load mode.
        if (seedLoadTask != null)
        {
            if (!seedLoadMode)
            {
                String msg = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("BS_LOCAL_COPY"), resource.getMessage("BS_EXTRA_LOCAL_BEGIN"));
                LogBackupEvent logBackupEvent = new LogBackupEvent();
                logBackupEvent.message = msg;
                logBackupEvent.detail = "";
                logBackupEvent.code = -1;
                event.fireLogBackupEvent(logBackupEvent);
                event.fireLogLocalInfoEvent(msg);
                event.fireLogInfoEvent(msg);
                event.fireLogServerInfoEvent(msg);
            }
            localCopyThread = new Thread(localBackupTask);
            localCopyThread.start();
        }
        if (uploadTask != null)
        {
            // The request thread runs fileBackupTask, and a named dispatcher thread serves it. The
            // 500 ms pause comes before any VM entry is fed.
            BackupSetDispatcher dispatcher = new BackupSetDispatcher(event, rateLimiter, fileBackupTask);
            requestThread = new Thread(fileBackupTask);
            requestThread.start();
            syncThread = new Thread(dispatcher, "[Thread][BackupSet Dispatcher][" + backupSet.getName() + "]");
            syncThread.start();
            Thread.sleep(500);
        }
        // An exception from backupVms is printed and rethrown. The finally block still ends input,
        // and the joins after it are then skipped.
        try
        {
			backupVms(files);

        }
        catch (Exception e)
        {
            e.printStackTrace();

            throw e;
        }
        finally
        {
            // Input on each task is ended and its tree closed whether or not backupVms threw, so
            // nothing more can be queued after this point.
            if (seedLoadTask != null)
            {
                seedLoadTask.endInput();
                if (localFileTree != null)
                    localFileTree.close();
            }
            if (uploadTask != null)
            {
                uploadTask.endInput();
                if (remoteFileTree != null)
                    remoteFileTree.close();
            }
        }

        // Waits for the local-copy thread to exit, then forces the local progress to 100 percent
        // and reports its totals.
        if (seedLoadTask != null)
        {
            localCopyThread.join();
            event.fireSetTotalLocalCopyPercentEvent(new Integer(100));
            localBackupTask.reportTotals();

            // Makes sure the destination folder and the per-session zip path both exist, then
            // writes the set info under localDestPath.
            File currentDestinationDir = new File(localDestPath);
            try
            {
                if (!FileOps.exists(currentDestinationDir))
                {
                    FileOps.mkdirs(currentDestinationDir, true);
                }
                currentDestinationDir = LocalCopyPaths.getZipFile(localDestPath, backupSet.getId(), sessionName);
                if (!FileOps.exists(currentDestinationDir))
                {
                    FileOps.mkdirs(currentDestinationDir, true);
                }
                DecryptSetInfo.writeInfo(backupSet, localDestPath);
                localBackupTask.removeJobs();
                seedLoadTask.close();
                if (!seedLoadMode)
                {
                    String msg = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("BS_LOCAL_COPY"), resource.getMessage("BS_EXTRA_LOCAL_END"));
                    LogBackupEvent logBackupEvent = new LogBackupEvent();
                    logBackupEvent.message = msg;
                    logBackupEvent.detail = "";
                    logBackupEvent.code = -1;
                    event.fireLogBackupEvent(logBackupEvent);
                    event.fireLogLocalInfoEvent(msg);
                    event.fireLogInfoEvent(msg);
                    event.fireLogServerInfoEvent(msg);
                }
            }
            catch (Exception e)
            {
                // A failure here is logged to the general and local error channels and not
                // rethrown, so the upload side below still gets its turn.
                event.fireLogErrorEvent(e.getMessage());
                event.fireLogLocalErrorEvent(e.getMessage());
            }
            finally
            {
                // close runs here even when one of the steps above failed.
                seedLoadTask.close();
            }
        }

        // Waits for the dispatcher thread before setting the upload progress to 100 percent, then
        // waits on fileBackupTask and closes uploadTask.
        if (uploadTask != null)
        {
            if (syncThread != null)
            {
                syncThread.join();
            }
            event.fireSetTotalPercentEvent(new Integer(100));

            fileBackupTask.waitForCompletion();
            uploadTask.close();
            // Requests garbage collection and finalization once both tasks are closed.
            System.gc();
            System.runFinalization();
        }
    }

    /**
     * Resolves the set's VM folders to host machines, finds the hypervisor prefix in each tree,
     * backs up the machines within quota, and finally runs a ShallUploadSyncer for each side with
     * its collected node map.
     */
    private void backupVms(BackupFileSource files) throws IOException
    {
        String remoteLast = null;
        String localLast = null;
        tempPath = backupSet.getTempDirectory();
		if(cancelled){
			return;
		}

        // Creates the per-set temp folder if needed, because backupVm saves config files into it
        // before any upload.
        File f=new File(tempDir);
        if(!f.exists()){
        	f.mkdirs();
        }
        // For each configured identifier, the host's machine list is scanned for a machine whose
        // directory is equal to it. The first match is added unless already present. An identifier
        // with no match only produces a warning and is then skipped.
        ArrayList vmFolders = VirtualMachineQuota.getVmIdentifiers(backupSet);
        ArrayList vms = new ArrayList(32);
        for (Iterator i = vmFolders.iterator(); i.hasNext();)
        {
            String vmFolder = (String) i.next();
            boolean found = false;
            for (Iterator j = vmHost.getVms().iterator(); j.hasNext();)
            {
                GuestVm vm = (GuestVm) j.next();
                if (vmFolder.equals(vm.getVmDirectory()))
                {
                    if (!vms.contains(vm))
                    {
                        vms.add(vm);
                    }
                    found = true;
                    break;
                }
            }
            if (!found)
            {
            	String warn = new StringBuffer()
                    .append(resource.getMessage("VM_MISSING_VM")).append(" (")
                    .append(vmFolder).append(")").toString();
                event.fireLogWarnEvent(warn);
                event.fireLogServerWarnEvent(warn);
            }
        }

        // The first directory entry in each tree whose full path contains "@" becomes remoteLast
        // or localLast. With no such entry the value stays null, and end paths are then built
        // without a prefix.
        try
        {
            if (remoteFileTree != null)
            {
                for (Iterator i = remoteFileTree.openBackupHandler(""); i.hasNext();)
                {
                    FileEntry fe = (FileEntry) i.next();
                    if (fe.isDir() && fe.getFullPath().indexOf("@") > -1)
                    {
                        remoteLast = fe.getFullPath();
                        break;
                    }
                }
            }
            if (localFileTree != null)
            {
                for (Iterator i = localFileTree.openBackupHandler(""); i.hasNext();)
                {
                    FileEntry fe = (FileEntry) i.next();
                    if (fe.isDir() && fe.getFullPath().indexOf("@") > -1)
                    {
                        localLast = fe.getFullPath();
                        break;
                    }
                }
            }
            // The quota is checked before each machine and decremented after each one, skipped
            // machines included. With a remaining quota of 2 and four machines, the checks see 2,
            // 1, 0 and -1, so three machines are backed up and the fourth is skipped.
            int remainingQuota = VirtualMachineQuota.getRemainingQuota(context, backupSet);
            for (Iterator i = vms.iterator(); i.hasNext(); remainingQuota--)
            {
                GuestVm vm = (GuestVm) i.next();
                if (remainingQuota < 0) {
                	String warn = resource.getMessage("VM_QUOTA_EXCEEDED", vm.getVmParentPath());
                	event.fireLogWarnEvent(warn);
                	event.fireLogServerWarnEvent(warn);
                	continue;
                }
                // A failure for one machine is logged on every channel, and the loop moves on to
                // the next machine.
                try
                {
                    backupVm(vm, remoteLast, localLast);
                }
                catch(Exception e){
                    String se=e.getMessage();
                    LogBackupEvent logBackupEvent = new LogBackupEvent();
                    logBackupEvent.message = e.getMessage();
                    logBackupEvent.detail = "";
                    logBackupEvent.code = -1;
                    event.fireLogBackupEvent(logBackupEvent);
                    event.fireLogErrorEvent(se);
                    event.fireLogLocalErrorEvent(se);
                    event.fireLogServerErrorEvent(se);
                }

            }
        }
        finally
        {
            // Runs even if the loop threw. When the set asks for it, the whole temp folder, saved
            // config files included, is deleted.
            if(backupSet.isDeleteTempFiles()){
            	String so = resource.getMessage("BS_DELETE_TEMP_FILE");
            	String sso = resource.getMessage("BS_GENERAL_MSG", so,  tempDir );
            	LogBackupEvent logBackupEvent = new LogBackupEvent();
		        logBackupEvent.message = so;
		        logBackupEvent.detail = tempDir;
		        logBackupEvent.code = -1;
            	event.fireLogBackupEvent(logBackupEvent);
                event.fireLogLocalInfoEvent( sso );
                event.fireLogInfoEvent( sso );
                event.fireLogServerInfoEvent( so );
                FileOps.deleteAll(tempDir);
            }

        }

        // The upload-side syncer reads localNodes through the scanner, and the second pass swaps
        // in remoteNodes for seedLoadTask. Each pass is guarded by the matching backup task, not
        // by the upload or seed-load task itself.
        if (fileBackupTask != null)
        {
            ((CachedFileScanner) files).setFileListMap(localNodes);
            ShallUploadSyncer syncer = new ShallUploadSyncer(uploadTask, files, event);
            syncer.start(backupSet, new ArrayList(), true);
        }

        if (localBackupTask != null)
        {
            ((CachedFileScanner) files).setFileListMap(remoteNodes);
            ShallUploadSyncer syncer = new ShallUploadSyncer(seedLoadTask, files, event);
            syncer.start(backupSet, new ArrayList(), true);
        }
    }

    /**
     * Backs up one machine. VmScanException and VmHostException are logged here and not rethrown,
     * and the completion message is logged on every path.
     */
    private void backupVm(GuestVm vm, String remoteLast, String localLast) throws IOException
    {
		if(cancelled){
			return;
		}

		String vmMsg=resource.getMessage("VMWARE_UPLOAD_VM",
                                             vm.getVmParentPath());
        LogBackupEvent logBackupEvent = new LogBackupEvent();
        logBackupEvent.message = vmMsg;
        logBackupEvent.detail = "";
        logBackupEvent.code = -1;
        event.fireLogBackupEvent(logBackupEvent);
		event.fireLogInfoEvent(vmMsg);
		try
        {
	        // The host type decides the path. Snapshot-capable hosts first remove any existing
	        // backup snapshot, and a failure there becomes VmScanException("REMOVE"), which is
	        // handled at the bottom of this method.
	        boolean isSnapshotForRemoval = vmHost.getVmType().supportsSnapshots();
	        if (isSnapshotForRemoval)
	        {
	            try
	            {
	                vmHost.removeBackupSnapshot(vm);
	            }
	            catch(VmHostException use)
	            {
	                throw new VmScanException("REMOVE", use);
	            }
	        }
        	ArrayList vmxPaths = vm.getVmxFiles();

	        // For a registered machine, each vmx path is logged as skipped, and tree entries under
	        // both its plain end path and its path with a hash suffix are removed. loadParameters
	        // then gets the vmx list; otherwise it gets an empty list.
	        if (vmHost.isRegistered(vm))
	        {
	        	for (Iterator i = vmxPaths.iterator(); i.hasNext(); )
	        	{
	        		String vmxPath = (String) i.next();
	        		String skipped = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resource.getMessage("VMWARE_INDEP_DISK_SKIPPED", vmxPath));
	        		event.fireInfoEvent(skipped);
			        event.fireLogServerInfoEvent(skipped);
			        LogBackupEvent logEvent = new LogBackupEvent();
			        logEvent.message = skipped;
			        logEvent.detail = "";
			        logEvent.code = -1;
        			event.fireLogBackupEvent(logEvent);
	        		String fullPath = vm.getEscapedPath() + '/' + FileOps.getName(vmxPath);
	        		// The suffix is the hex string from isVolumeRoot for the host-side vmx path,
	        		// matching the suffix form used for duplicate disk names in uploadVmFiles.
	        		String vmxName = fullPath + "." + isVolumeRoot(vmxPath);
	        		if (remoteFileTree != null)
					{
        				remoteFileTree.removeEntriesUnder(fullPath);
        				remoteFileTree.removeEntriesUnder(vmxName);
					}
					if (localFileTree != null)
					{
        				localFileTree.removeEntriesUnder(fullPath);
        				localFileTree.removeEntriesUnder(vmxName);
					}
	        	}

	            vm.loadParameters(vmxPaths);
	        }
	        else
	        {
	            vm.loadParameters(new ArrayList(1));
	        }

	        // Each file info is saved to tempDir as <vm directory>_<name>. The map keys are host
	        // paths and the values are the local copies, which uploadVmFiles later sends with
	        // their own size and time.
	        SortedSet fileInfos = vm.getAllFileInfos();
	        HashMap configFileInfos = new HashMap();
	        for (Iterator i = fileInfos.iterator(); i.hasNext();)
	        {
	        	VmDisk fi = (VmDisk) i.next();
	        	File tempFile = new File(tempDir, new StringBuffer()
												.append(vm.getVmDirectory()).append("_")
												.append(fi.getName()).toString());
				vm.saveConfigFile(fi.getPath(), tempFile);
				configFileInfos.put(fi.getPath(), tempFile);
	        }

	        // Without snapshot support, a registered machine is either skipped (backup type SKIP)
	        // or has registerVm called before the copy and unregisterVm called after waitForTask.
	        // The return bypasses the snapshot path, but the outer finally still logs completion.
	        if (!isSnapshotForRemoval)
	        {
	            boolean isUp = vmHost.isRegistered(vm);
	            if (isUp)
	            {
	                // VmScanException("SKIP") is caught below, which also clears tree entries
	                // under the machine's alternate directory.
	                if ("SKIP".equals(backupType))
	                {
	                	String warn = resource.getMessage("VM_SKIP_BACKUP_POWERED_ON_VM", vm.getVmParentPath());
	                	LogBackupEvent logBackupEvent_ = new LogBackupEvent();
				        logBackupEvent_.message = warn;
				        logBackupEvent_.detail = "";
				        logBackupEvent_.code = -1;
		        		event.fireLogBackupEvent(logBackupEvent_);
				        event.fireLogInfoEvent(warn);
		                throw new VmScanException("SKIP");
	                }

					String vmOjbStart = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resource.getMessage("VM_POWERING_OFF_VM", vm.getVmParentPath()));
					LogBackupEvent logBackupEvent_ = new LogBackupEvent();
				    logBackupEvent_.message =vmOjbStart ;
				    logBackupEvent_.detail = "";
				    logBackupEvent_.code = -1;
	        		event.fireLogBackupEvent(logBackupEvent_);
				    event.fireLogInfoEvent(vmOjbStart);
	                vmHost.registerVm(vm);
	            }

	            String onof = resource.getMessage("VM_REMIND_NOT_POWER_ON_VM", vm.getVmParentPath());
	            LogBackupEvent logBackupEvent_ = new LogBackupEvent();
				logBackupEvent_.message = onof;
				logBackupEvent_.detail = "";
				logBackupEvent_.code = -1;
        		event.fireLogBackupEvent(logBackupEvent_);
				event.fireLogInfoEvent(onof);

				uploadVmFiles(vm, remoteLast, localLast, configFileInfos);
	            waitForTask();

	            if (isUp)
	            {
					String vmonLock = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resource.getMessage("VM_POWERING_ON_VM", vm.getVmParentPath()));
					LogBackupEvent logBackupEvent_1 = new LogBackupEvent();
			        logBackupEvent_1.message =vmonLock ;
			        logBackupEvent_1.detail = "";
			        logBackupEvent_1.code = -1;
		        	event.fireLogBackupEvent(logBackupEvent_1);
			        event.fireLogInfoEvent(vmonLock);
	                vmHost.unregisterVm(vm);
	            }
	        	return;
	        }

	        // Snapshot path. A false result from takeSnapshot becomes VmScanException("CREATE"),
	        // and a VmDiskException is swallowed so the upload runs without a snapshot. The
	        // finally removes the snapshot only if one was taken.
	        boolean hasSnapshot = false;
	        try
	        {
	            try
	            {
	                hasSnapshot = takeSnapshot(vm);
	                if (!hasSnapshot)
	                {
	                    throw new VmScanException("CREATE");
	                }
	            }
	            catch (VmDiskException ioe)
	            {
	                // the VM files are in use; continue without a snapshot
	            }
	            uploadVmFiles(vm, remoteLast, localLast, configFileInfos);
	            waitForTask();
	        }
			finally
			{
				if (hasSnapshot)
				{
					removeSnapshot(vm);
				}
			}
        }
        catch (VmScanException vse) {
        	// Only "REMOVE" gets the extra message built from the cause. For every VmScanException
        	// the entries under the alternate directory are removed from each tree that exists, so
        	// a partial machine does not stay in the backup.
        	if ("REMOVE".equals(vse.getMessage()))
        	{
	        	String msg = vse.getCause().getMessage();
	        	String rsrremv = resource.getMessage("VMWARE_SNAPSHOT_REMOVE_FAILED", msg);
	        	LogBackupEvent logBackupEvent1 = new LogBackupEvent();
				logBackupEvent1.message = rsrremv;
				logBackupEvent1.detail = "";
				logBackupEvent1.code = -1;
        		event.fireLogBackupEvent(logBackupEvent1);
				event.fireLogErrorEvent(rsrremv);
	            event.fireLogLocalErrorEvent(rsrremv);
	            event.fireLogServerErrorEvent(rsrremv);
        	}
			String altDir = vm.peekDirectoryAlt();
        	if (remoteFileTree != null)
			{
			    remoteFileTree.removeEntriesUnder(altDir);
			}
			if (localFileTree != null)
			{
			    localFileTree.removeEntriesUnder(altDir);
			}

		}
        catch (VmHostException pe) {
        	String LOG = pe.getMessage();
        	LogBackupEvent logBackupEvent1 = new LogBackupEvent();
			logBackupEvent1.message = pe.getMessage();
			logBackupEvent1.detail = "";
			logBackupEvent1.code = -1;
        	event.fireLogBackupEvent(logBackupEvent1);
			event.fireLogErrorEvent( LOG );
            event.fireLogLocalErrorEvent(LOG);
            event.fireLogServerErrorEvent(LOG);
        }
        finally {
        	String finishVm = resource.getMessage("BS_GENERAL_MSG",vmMsg,resource.getMessage("BS_COMPLETE"));
        	LogBackupEvent logBackupEvent1 = new LogBackupEvent();
				logBackupEvent1.message = finishVm;
				logBackupEvent1.detail = "";
				logBackupEvent1.code = -1;
        		event.fireLogBackupEvent(logBackupEvent1);
				event.fireLogInfoEvent(finishVm);
        }
    }

	/**
	 * Waits on the upload side first. The local side flushes the seed-load tree before waiting,
	 * and each side is skipped when its backup task is null.
	 */
	private void waitForTask()
	{
	    if (fileBackupTask != null)
	    {
	    	waitForTask(fileBackupTask);
	    }
	    if (localBackupTask != null)
	    {
	    	seedLoadTask.flushTree();
	    	waitForTask(localBackupTask);
	    }
	}

    /**
     * Emits the machine's folder nodes, then one file entry per saved config file, then one entry
     * per selected disk, with each end path prefixed by remoteLast or localLast when set.
     */
    private void uploadVmFiles(GuestVm vm, String remoteLast, String localLast, HashMap configFileInfos) throws IOException
    {
        String vmDirectory = vm.toFileInfo().getPath();
        // vmParent is the parent of the machine directory's local form. addVmNodes records it as
        // vmFolderPhysical and builds the folder nodes from it.
        String vmParent = FileOps.getParent(vmHost.toLocalPath(vmDirectory));

		addVmNodes(remoteLast, localLast, vm, vmDirectory, vmParent);

		for (Iterator i = configFileInfos.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry me = (Map.Entry)i.next();
			String remotePath = (String) me.getKey();
			File localFile = (File) me.getValue();
			long lastModified = localFile.lastModified();
			long fileLength = localFile.length();
			String remoteDir = FileOps.getParent(remotePath);
			String fileName = FileOps.getName(remotePath);
			String localPath = FileOps.getParent(vmHost.toLocalPath(remotePath));
			// Example: escaped path vmA, file x.vmx and remoteLast h@1 give the remote end path
			// h@1/vmA/x.vmx, while a null localLast leaves the local end path as vmA/x.vmx.
			String endPath = new StringBuffer().append(vm.getEscapedPath()).append("/").append(fileName).toString();

			String remoteEndPath = endPath;
			String localEndPath = endPath;
			if (remoteLast  != null)
				remoteEndPath = new StringBuffer().append(remoteLast).append("/").append(remoteEndPath).toString();
			if (localLast  != null)
				localEndPath = new StringBuffer().append(localLast).append("/").append(localEndPath).toString();

			// For config files, the temp copy is the source file and its size and time are used.
			// The parent of the local form goes in as remoteDir, and the parent of the host path
			// goes in as localDir, so the entry's exMailId becomes the host path.
			addVmFile(vm, localFile, remoteEndPath,
                      localEndPath,
                      lastModified, fileLength, localPath,
                      fileName, remoteDir,localFile.getPath());
		}

        // Cancellation is checked before each disk, and a cancelled job returns with the remaining
        // disks not queued.
        SortedSet disks = vm.getDiskFileInfos();
        for (Iterator i = disks.iterator(); i.hasNext();)
        {
			if(cancelled){
				return;
			}

            VmDisk diskInfo = (VmDisk) i.next();
            String absPath = diskInfo.getPath();
            String localPath = diskInfo.getLocalPath();
            // The skip test checks whether a .log file exists on the host and whether backupSet
            // selects the disk's id.
            if ((localPath.endsWith(".log") && !vmHost.fileExists(localPath))
            || (localPath.endsWith("") && !backupSet.isSelected(diskInfo.getDiskId())))
            {
                continue;
            }
            String shareName = diskInfo.getName();
            String ext = "";
            // Two disks with the same name get a "." + hex suffix taken from their local path, so
            // their end paths differ.
            if (vm.hasDuplicateDiskName(absPath)) {
            	ext = "." + isVolumeRoot(localPath);
            }
            String remoteEndPath = new StringBuffer().append(vm.getEscapedPath()).append("/").append(shareName).append(ext).toString();
            String localEndPath = new StringBuffer().append(vm.getEscapedPath()).append("/").append(shareName).append(ext).toString();
            if (remoteLast  != null)
                remoteEndPath = new StringBuffer().append(remoteLast).append("/").append(remoteEndPath).toString();
            if (localLast  != null)
                localEndPath = new StringBuffer().append(localLast).append("/").append(localEndPath).toString();

            String remoteDir = FileOps.getParent(localPath);
            String localDir = FileOps.getParent(absPath);
			// No local file is passed, so addVmFile creates a placeholder. Size and modification
			// time come from the host for the disk's local path.
			addVmFile(vm, null, remoteEndPath,
                        localEndPath,
                        vmHost.getLastModified(localPath),
                        vmHost.getFileLength(localPath),
                        remoteDir, shareName,
                        localDir, localPath);
        }
    }

    /**
     * Logs the removal, asks the host to remove the backup snapshot, and logs success. An
     * IOException becomes VmScanException("REMOVE") with that cause, which backupVm reports as a
     * removal failure.
     */
    private void removeSnapshot(GuestVm vm)throws VmScanException
    {
    	String removL = resource.getMessage("VMWARE_REMOVING_SNAPSHOT",vm.getVmParentPath());
		String removS = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", removL);
		LogBackupEvent logEvent = new LogBackupEvent();
		logEvent.message = removS;
		logEvent.detail = "";
		logEvent.code = -1;
        event.fireLogBackupEvent(logEvent);
		event.fireLogInfoEvent(removS);
		event.fireLogServerInfoEvent(removS);
		try
		{
			vmHost.removeBackupSnapshot(vm);
			String removRemov = resource.getMessage("VMWARE_SNAPSHOT_REMOVED", vm.getVmParentPath());

			LogBackupEvent LogEvents = new LogBackupEvent();
			LogEvents.message = removRemov;
			LogEvents.detail = "";
			LogEvents.code = -1;
        	event.fireLogBackupEvent(LogEvents);

			event.fireLogInfoEvent(removRemov);
			event.fireLogServerInfoEvent( removRemov );
		}
		catch(IOException pe)
		{
			throw new VmScanException("REMOVE", pe);
		}
    }


    /**
     * Returns true once the host takes the snapshot. A VmDiskException is logged as the
     * files-opened message and rethrown so backupVm can continue without a snapshot. Any other
     * exception is logged as an error and turns into false.
     */
    private  boolean takeSnapshot(GuestVm vm) throws VmDiskException
    {
		String takL = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
			resource.getMessage("VMWARE_BACKUP_VM_TAKE_SNAPSHOT_STARTED", vm.getVmParentPath()));
		LogBackupEvent logBackupEvent1 = new LogBackupEvent();
			logBackupEvent1.message = takL;
			logBackupEvent1.detail = "";
			logBackupEvent1.code = -1;
        	event.fireLogBackupEvent(logBackupEvent1);

		event.fireLogInfoEvent( takL );
		event.fireLogServerInfoEvent(takL);

        try
        {
			vmHost.takeBackupSnapshot(vm);
			String createdres = resource.getMessage("VMWARE_SNAPSHOT_CREATED");
			LogBackupEvent logEvent = new LogBackupEvent();
			logEvent.message = createdres;
			logEvent.detail = "";
			logEvent.code = -1;
        	event.fireLogBackupEvent(logEvent);
			event.fireLogInfoEvent(createdres);
			event.fireLogServerInfoEvent(createdres);
            return true;
        }
        catch(VmDiskException ioe)
        {
            String eMessage = resource.getMessage("VM_FUSION_OPENED", vm.getVmParentPath());

			LogBackupEvent logEvent_p = new LogBackupEvent();
			logEvent_p.message = eMessage;
			logEvent_p.detail = "";
			logEvent_p.code = -1;
        	event.fireLogBackupEvent(logEvent_p);

			event.fireLogInfoEvent(eMessage);
            throw ioe;
        }
		catch(Exception se)
		{
			String hotMessage = resource.getMessage("VMWARE_BACKUP_VM_TAKE_SNAPSHOT_FAILED", se.getMessage());

			LogBackupEvent logEvent_p = new LogBackupEvent();
			logEvent_p.message = hotMessage;
			logEvent_p.detail = "";
			logEvent_p.code = -1;
        	event.fireLogBackupEvent(logEvent_p);

			event.fireLogErrorEvent(hotMessage);
			event.fireLogServerErrorEvent(hotMessage);

            return false;
		}
    }

	/**
	 * Returns 64 lowercase hex characters derived from path. A digest is used when one can be
	 * created; if getInstance, getBytes or update throws, a 32-byte fold of the path's characters
	 * is used instead.
	 */
	private static String isVolumeRoot(String path)
	{
		byte[] bytes = new byte[32];
		try
		{
			MessageDigest md = MessageDigest.getInstance("");
			// update is given path.length() as the byte count. For a path with multi-byte UTF-8
			// characters, that covers only the first path.length() bytes of the encoding.
			md.update(path.getBytes("UTF-8"), 0, path.length());
			bytes = md.digest();
		}
		catch (Exception e)
		{
			// no digest available: fold the characters of the path into the buffer
			for (int i = 0; i < bytes.length; i++)
			{
				// The fold starts from bytes 0..31. The high and then the low byte of each char
				// are XORed into the next slot, wrapping after slot 31. For "ab" the first four
				// bytes become 00, 60, 02, 61, and slots 4..31 keep their start values.
				bytes[i] = (byte)i;
			}
			int ix = -1;
			for (int i = 0; i < path.length(); i++)
			{
				char c = path.charAt(i);
				byte high = (byte)(c >> 8);
				byte low = (byte)(c & 0xff);
				if (ix == bytes.length - 1)
				{
					ix = -1;
				}
				bytes[++ix] ^= high;
				if (ix == bytes.length - 1)
				{
					ix = -1;
				}
				bytes[++ix] ^= low;
			}
		}

		// Integer.toHexString sign-extends negative bytes, so -100 gives ffffff9c and only the
		// last two digits, 9c, are kept. A value of 5 gives "5" and is padded to 05.
		StringBuffer sb = new StringBuffer(bytes.length << 1);
		for (int i = 0; i < bytes.length; i++)
		{
			String s = Integer.toHexString(bytes[i]);
			if (s.length() < 2)
			{
				sb.append("0");
			}
			else if (s.length() > 2)
			{
				s = s.substring(s.length() - 2);
			}
			sb.append(s);
		}
		return sb.toString();
	}

    /**
     * Returns at once for a null task. Otherwise it sleeps 2 s and then polls once a second,
     * ignoring interrupts, until cancelled is set or task.hasPendingWork() returns true.
     */
    private void waitForTask(RequestGenerator task)
    {
        if (task != null)
        {
            try
            {
                Thread.sleep(2000);
            }
            catch (InterruptedException ie)
            {}
            while (true)
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ie)
                {}
                if (cancelled || task.hasPendingWork())
                    break;
            }
        }
    }

    /**
     * Sends the machine's folder node, plus a hypervisor node when a prefix exists, to each task
     * that exists, and records each node under its parent path for the later syncer passes.
     */
    private void addVmNodes(String remoteLast, String localLast, GuestVm vm, String vmDirectory, String vmParent)
    {
        String nodeParent;
        String remoteNodePath;
        String localNodePath;
        String vdir = vm.getVmDirectory();

        // The folder node's permission text is uuid=<vm directory>|vmName=<parent
        // path>|vmFolderPhysical=<vmParent>. Each key=value pair from the host's VM info is
        // appended after it with "|".
        String permission = new StringBuffer().append("uuid=").append(vdir).append("|")
        .append("vmName").append("=").append(vm.getVmParentPath()).append("|")
        .append("vmFolderPhysical").append("=").append(vmParent).toString();

        String vmNodeEndPath = vm.getEscapedPath();
		if (uploadTask != null)
		{
			File virtual = null;

			nodeParent = "";
			remoteNodePath = vmNodeEndPath;
			// With a prefix, a hypervisor node built from tempDir is sent at the prefix path and
			// recorded under the empty parent. The folder node then goes to <prefix>/<escaped
			// path> and is recorded under the prefix.
			if (remoteLast != null)
			{
				virtual = new File(tempDir);
			    BackupFile vmNode1 = convertFileToBackupFile(virtual, remoteLast);
			    vmNode1.setType("");
			    vmNode1.setFileSize(0);
			    vmNode1.setOriginalFileSize(0);
			    vmNode1.setActualOrgFileSize(Long.toString(0));
			    vmNode1.setFilePermission("");
			    vmNode1.setExtType("HYPERVISOR_NODE");
			    vmNode1.setFileSystemObjectType((byte) 2);
			    uploadTask.processFile(vmNode1);
			    addLocalNode(nodeParent, vmNode1);
				nodeParent = remoteLast;
				remoteNodePath = new StringBuffer().append(nodeParent).append("/").append(remoteNodePath).toString();
			}
		    virtual = new File(vmParent);
		    BackupFile vmNode = convertFileToBackupFile(virtual, remoteNodePath);
	        vmNode.setType("");
	        vmNode.setFileSize(0);
	        vmNode.setOriginalFileSize(0);
	        vmNode.setActualOrgFileSize(Long.toString(0));

	        // The host info map is read here and its pairs are appended to the permission text
	        // before the folder node is sent.
	        Map eai = vmHost.getVmInfo();
	        for (Iterator i = eai.entrySet().iterator(); i.hasNext();)
	        {
	            Map.Entry me = (Map.Entry)i.next();
	            permission = new StringBuffer().append(permission).append("|").append((String)me.getKey()).append("=")
	            .append((String)me.getValue()).toString();
	        }
	        vmNode.setFilePermission(permission);
	        vmNode.setExtType("VMFOLDER_NODE");
	        vmNode.setExMailId(vmDirectory);
	        vmNode.setFileSystemObjectType((byte) 2);

	        uploadTask.processFile(vmNode);
		    addLocalNode(nodeParent, vmNode);
	    }

		// The seed-load side mirrors the upload side but uses localLast and records its nodes with
		// addRemoteNode.
		if (seedLoadTask != null)
		{
            File virtual = null;

            nodeParent = "";
            localNodePath = vmNodeEndPath;
            if (localLast != null)
            {
            	virtual = new File(tempDir);
                BackupFile vmNode2 = convertFileToBackupFile(virtual, localLast);
                vmNode2.setType("");
                vmNode2.setFileSize(0);
                vmNode2.setOriginalFileSize(0);
                vmNode2.setActualOrgFileSize(Long.toString(0));
                vmNode2.setFilePermission("");
                vmNode2.setExtType("HYPERVISOR_NODE");
                vmNode2.setFileSystemObjectType((byte) 2);
                seedLoadTask.processFile(vmNode2);
                addRemoteNode(nodeParent, vmNode2);
                nodeParent = localLast;
                localNodePath = new StringBuffer().append(nodeParent).append("/").append(localNodePath).toString();
            }
            virtual = new File(vmParent);
            BackupFile vmNode = convertFileToBackupFile(virtual, localNodePath);
            vmNode.setType("");
            vmNode.setFileSize(0);
            vmNode.setOriginalFileSize(0);
            vmNode.setActualOrgFileSize(Long.toString(0));

            Map eai = vmHost.getVmInfo();
            for (Iterator i = eai.entrySet().iterator(); i.hasNext();)
            {
                Map.Entry me = (Map.Entry)i.next();
                permission = new StringBuffer().append(permission).append("|").append((String)me.getKey()).append("=")
                .append((String)me.getValue()).toString();
            }
            vmNode.setFilePermission(permission);
            vmNode.setExtType("VMFOLDER_NODE");
            vmNode.setExMailId(vmDirectory);
            vmNode.setFileSystemObjectType((byte) 2);

            seedLoadTask.processFile(vmNode);
            addRemoteNode(nodeParent, vmNode);
        }
    }

    /**
     * Builds one VMFILE_NODE per existing task and records it under the parent of its end path.
     * Permission text carries remoteDir and originalName, and exMailId is localDir plus
     * originalName.
     */
    protected void addVmFile(GuestVm vm, File vmFile, String remoteEndPath, String localEndPath, long lastModified, long length, String remoteDir, String originalName, String localDir, String localPath) throws IOException
    {
		if (uploadTask != null)
		{
			boolean isTemp = false;
                BackupFile vdf_r;
                File upf_r = vmFile;
                // With no local file, an empty temp file is created in the default temp directory
                // to build the entry from, and the entry's target is set to the empty string.
                if (vmFile == null)
                {
                    upf_r = File.createTempFile("prefix","dummy");
                    isTemp = true;
                }
                vdf_r = convertFileToBackupFile(upf_r, remoteEndPath);
                vdf_r.setType("");
                vdf_r.setLastModified(Long.toString(lastModified));
                vdf_r.setFileSize(length);
                vdf_r.setOriginalFileSize(length);
                vdf_r.setActualOrgFileSize(Long.toString(length));

                String permission = new StringBuffer().append("itemFolderPhysical=").append(remoteDir)
                .append("|itemFilenameOriginal=").append(originalName).toString();
                vdf_r.setFilePermission(permission);

                vdf_r.setExtType("VMFILE_NODE");

                // Adds the host's separator when localDir lacks it. With "/a" and "/", exMailId
                // becomes /a/<name>. localDir is reassigned, so the seed-load block sees the
                // suffixed value and does not add the separator twice.
                if (!localDir.endsWith(vmHost.getSeparator(vm)))
                {
                    localDir = new StringBuffer().append(localDir).append(vmHost.getSeparator(vm)).toString();
                }
                vdf_r.setExMailId(new StringBuffer().append(localDir).append(originalName).toString());
                vdf_r.setFileSystemObjectType((byte) 2);
                String fileExMail =isTemp? "" :vmFile.getAbsolutePath();
				vdf_r.setTarget(fileExMail);
                if (localPath != null)
                    vdf_r.setSourcePath(localPath);

                uploadTask.processFile(vdf_r);
                // The parent of the end path is the map key, which matches the key form addVmNodes
                // uses for folder nodes.
                addLocalNode(FileOps.getParent(remoteEndPath), vdf_r);
		}
		if (seedLoadTask != null)
		{
            boolean isTemp = false;
                BackupFile vdf_r;
                File upf_l = vmFile;
                if (vmFile == null)
                {
                    upf_l = File.createTempFile("prefix","dummy");
                    isTemp = true;
                }
                vdf_r = convertFileToBackupFile(upf_l, localEndPath);
                vdf_r.setType("");
                vdf_r.setLastModified(Long.toString(lastModified));
                vdf_r.setFileSize(length);
                vdf_r.setOriginalFileSize(length);
                vdf_r.setActualOrgFileSize(Long.toString(length));

                String permission = new StringBuffer().append("itemFolderPhysical=").append(remoteDir)
                .append("|itemFilenameOriginal=").append(originalName).toString();

                vdf_r.setFilePermission(permission);
                vdf_r.setExtType("VMFILE_NODE");
                if (!localDir.endsWith(vmHost.getSeparator(vm)))
                {
                    localDir = new StringBuffer().append(localDir).append(vmHost.getSeparator(vm)).toString();
                }
                vdf_r.setExMailId(new StringBuffer().append(localDir).append(originalName).toString());
                vdf_r.setFileSystemObjectType((byte) 2);

                String fileExMail = isTemp? "" :vmFile.getAbsolutePath();
                vdf_r.setTarget(fileExMail);
                if (localPath != null)
                    vdf_r.setSourcePath(localPath);
                seedLoadTask.processFile(vdf_r);
                addRemoteNode(FileOps.getParent(localEndPath), vdf_r);
		}
    }


    protected void prepareBackup()
    {
        super.prepareBackup();
    }

    /**
     * A failure to refresh the host is wrapped and printed but not thrown. super.finishBackup runs
     * in every case.
     */
    protected  void finishBackup()
    {
		try
		{
			vmHost.refresh();
		}
		catch (Throwable t)
		{
			IOException ioe = new IOException("[UploadVMwareCmd.endJob] Fail to logout from VMHost");
            ioe.initCause(t);
            ioe.printStackTrace();
		}
		finally
		{
			super.finishBackup();
		}
    }

    /**
     * Clears the per-set temp folder before the job begins.
     */
    protected void onStart()
	{
        FileOps.deleteAll(tempDir);
	}

    protected void createFileBackupTask()
    {
        // Passes the current vmHost, which is still null if this runs before logBackupStart.
        fileBackupTask = new VMwareFileSet(event, backupSet,
                                           sessionName, rateLimiter, runInfo, context, backupMode, vmHost);
    }

    protected void createUploadTask(boolean compress)
    {
        // The cast requires fileBackupTask to be null or a VMwareFileSet. The compress flag is not
        // passed to this task.
        uploadTask = new VMwareFileBackupSet(context, backupSet,
                                             remoteFileTree, event,
                                             backupType,
                                             (VMwareFileSet)fileBackupTask);
    }

    protected void createSeedLoadTask(boolean compress)
    {
        seedLoadTask = new VMwareRestoreSet(context, backupSet,
                                            localFileTree, event,
                                            backupType, compress,
                                            offsiteEnabled,
                                            localBackupTask);
    }

    /**
     * Sends the start request with the context credentials and accepts only a first reply line
     * exactly equal to the OK reply. Any other line, a read error or a send error is reported as a
     * system interruption and not thrown.
     */
    protected void sendStartRequest()
	{
        if (cancelled)
        {
            return;
        }

        try
        {
            ClientCredentials cc = context.getCredentials();
            String user = cc.getLoginName();
            String pw = cc.getPassword();
            StartBackupRequest2 sbr;
			sbr = new StartBackupRequest2(user, pw, backupSet.getId(), sessionName, getRpcMode(), runInfo.getJobId(), context);
            // The reader is closed before the raw response stream, and both close even when the
            // reply check throws.
            InputStream response = sbr.send();
            try
            {
                BufferedReader r = new BufferedReader(new InputStreamReader(response));
                try
                {
                    String s = r.readLine();
                    // An empty response makes s null, and the Exception is then created with a
                    // null message.
                    if (!"<Reply><OK/></Reply>".equals(s))
                    {
                        throw new Exception(s);
                    }
                }
                finally
                {
                    r.close();
                }
            }
            finally
            {
                response.close();
            }
        }
        catch (Exception e)
        {
            String msg = resource.getMessage("BS_LOG_START_ERROR", e.getMessage());
            event.fireInterruptedBySystemEvent(msg);
        }
    }

    /**
     * Stops the timer and logs the end of the backup with credentials from the settings object.
     * Only if that log succeeds are the last backup time and the index file updated.
     */
    protected void logEndBackup()
    {
        JobTimer.stop();
        BackupSetSettings bss = context.getSettings();
        String user = bss.getLoginName();
        String pw = bss.getPassword();

        String setName = backupSet.getId();
        try
        {
			new EndBackup.VMware(user, pw, setName,
                                                sessionName, runInfo.getJobId(), stopMessageKey, context).log(event);
			backupSet.setLastBackupTime(System.currentTimeMillis());
			saveIndexFile(context);
		}
		catch (Exception e)
		{
            event.fireLogErrorEvent(e.getMessage());
        }
        // These run after the try even when ending the backup failed, so the listener is always
        // removed here.
        event.fireLogEndLocalEvent(stopMessageKey);
        event.removeListener(listener);
	}


    /**
     * Adds a clone of node to the list stored under path. The list is copied before appending and
     * the copy replaces the stored one, and a node equal to one already listed is not added again.
     */
    private void addLocalNode(String path, BackupFile node)
    {
        BackupFile temp = (BackupFile) node.clone();
        if (localNodes.containsKey(path))
        {
            ArrayList files = (ArrayList) ((ArrayList)localNodes.get(path)).clone();
            if (!files.contains(temp))
            {
                files.add(temp);
                localNodes.put(path, files);
            }
        }
        else
        {
            ArrayList files = new ArrayList();
            files.add(temp);
            localNodes.put(path, files);
        }
    }

    /**
     * Same as addLocalNode, but for remoteNodes, which hold the seed-load entries.
     */
    private void addRemoteNode(String path, BackupFile node)
    {
        BackupFile temp = (BackupFile)node.clone();
        if (remoteNodes.containsKey(path))
        {
            ArrayList files = (ArrayList) ((ArrayList)remoteNodes.get(path)).clone();
            if (!files.contains(temp))
            {
                files.add(temp);
                remoteNodes.put(path, files);
            }
        }
        else
        {
            ArrayList files = new ArrayList();
            files.add(temp);
            remoteNodes.put(path, files);
        }
    }

    @Override
    protected BackupFileSource createWorker() throws IOException
    {
        // The scanner gets rollForwardTime and the local-copy support flag, and backupVms later
        // gives it the node maps.
        return new CachedFileScanner(resource, backupSet, event, rollForwardTime, supportsLocalCopy());
    }


    @Override
    protected void onPrepare()
    {
        if (!supportsLocalCopy())
        {
            // sneakyThrow throws the checked Exception itself, so the throw keyword is never
            // reached. Its return type only lets this line compile as a throw.
            throw UploadVMwareCmd.<RuntimeException>sneakyThrow(new Exception(resource.getMessage("BS_VMWARE_MODULE_NOT_ENABLED")));
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased at run time, so the original checked exception propagates
        // unchanged while callers infer T as RuntimeException.
        throw (T) thrown;
    }

    @Override
    protected boolean supportsLocalCopy()
    {
        // Both must hold: the context is activated and the settings enable this module. onPrepare
        // aborts the job otherwise.
        return context.isActivated() && context.getSettings().isVMwareEnabled();
    }

    @Override
    protected void createLocalBackupTask(VirtualMachineFile files)
    {
        // The local backup task also receives vmHost, so it relies on logBackupStart having set
        // it.
        localBackupTask = new BackupToLocalTask(files, context, backupSet, sessionName, event, backupMode, true, null, vmHost);
    }

    @Override
    protected void onFinish()
    {
    }

    @Override
    protected void deleteTempFilesBefore(long backupTime)
    {
    }
    @Override
    protected void setupShadowCopy()
    {
        // Creates the upload task only when the edition allows uploads, using the set's upload
        // compression flag.
        if (context.getEdition().isUploadEnabled())
        {
            createUploadTask(backupSet.isUploadCompressed());
        }
    }

    @Override
    protected void cleanupAfterBackup()
    {
        // Creates the seed-load task only when the edition allows local copies, using the set's
        // local-copy compression flag.
        if (context.getEdition().isLocalCopyEnabled())
        {
            createSeedLoadTask(backupSet.isLocalCopyCompressed());
        }
    }
}
