/*
 * Runs a Hyper-V backup or restore through an MSVMManager and, for failover-cluster sets, an
 * MSClusterManager. The backup constructor checks the set type and, on a cluster, registers the
 * cluster's group nodes. runShadowCopy and listFiles then pass backupOption to the manager, whose
 * callbacks filter VMs through checkVmQuota and add BackupFile entries to fileList via
 * addShadowPath. The restore constructor leads to startRestore, whose callbacks turn reported
 * paths into RestoreTarget entries in restoreList. Manager events reach the caller through
 * listeners on backupEvent, forwarded to a BackupSetEvent or an EventDispatcher, and most cluster
 * methods are pass-throughs that do nothing without a loaded cluster manager.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.event.EventListener2;
import com.ixdaria.afc.microsoft.MSClusterExpt;
import com.ixdaria.afc.microsoft.MSClusterManager;
import com.ixdaria.afc.microsoft.MSVMBackupEvent;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.afc.microsoft.MSVMManager;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.ani.util.NativeFile;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcLog;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import com.ixdaria.afc.microsoft.MSClusterManager$ClusterGroup;
import com.ixdaria.afc.microsoft.MSClusterManager$ClusterGroupResource;
import com.ixdaria.afc.microsoft.MSClusterManager$MSCluster;

public class HyperVBackupSession
{

	/**
	 * Shared resource bundle used to build the warning texts fired by checkVmQuota and
	 * logSkippedVm.
	 */
	private static final ObcRes messages = BackupContext.getObcRes();
	/**
	 * Added to backupEvent by the backup constructor and never removed, so skip notices reach
	 * logSkippedVm for the session's whole life, with clusterType passed on as the VM name.
	 */
	private MSVMBackupEvent.Listener vmListener = new MSVMBackupEvent.Listener()
	{

		public void onLogSkip(com.ixdaria.afc.microsoft.MSVMBackupEvent evt, String path, String clusterType, boolean volType) {
			logSkippedVm(path, clusterType, volType);
		}

	};

	/**
	 * Backup-side forwarder: runShadowCopy and listFiles add it to backupEvent only for the length
	 * of their manager call and remove it in finally, so manager events outside those calls are
	 * not forwarded to event.
	 */
	private MSVMBackupEvent.Listener shadowCopyListener = new MSVMBackupEvent.Listener()
	{

		public void onCancel() {
		}

		public void onCompaction(long size, String path){
			event.fireCompactionEvent(size, path);
		}

		public void onCompleted(long size, int count, int total, String path){
			event.fireCompletedEvent(size, count, total, path);
		}

		public void onFileReadyEvent(MessageDigest digest, long size, boolean changed, BackupFile file, String name, String path, long time){
			event.fireFileReadyEvent(digest, size, changed, file, name, path, time);
		}

		public void onInfo(String message){
			event.fireLogInfoEvent(message);
		}

		public void onInfoStatusEvent(String message, long size, int status){
			event.fireInfoStatusEvent(message, size, status);
		}

		public void onLogError(String message){
			event.fireLogErrEvent(message);
		}

		public void onLogWarn(String message){
			event.fireLogWarnEvent(message);
		}

		public void onProgressEvent(long size, int percent){
			event.fireProgressEvent(size, percent);
		}

		public void onShadowCopyComplete(){
			// The only place the flag turns true; backupOption reports it through both
			// isShadowCopyComplete and isInterrupted.
			shadowCopyComplete = true;
		}

	};
	/**
	 * Restore-side forwarder, added by the restore constructor, that sends manager events to
	 * restoreEvent. File-ready, cancel and shadow-copy-complete callbacks throw
	 * UnsupportedOperationException, so a manager raising them during a restore gets that
	 * exception.
	 */
	private MSVMBackupEvent.Listener clusterListener = new MSVMBackupEvent.Listener()
	{

		public void onCancel() {
			throw new UnsupportedOperationException("Not supported yet.");
		}

		public void onCompaction(long size, String path){
			restoreEvent.fireCompactionEvent(size, path);
		}

		public void onCompleted(long size, int count, int total, String path){
			restoreEvent.fireCompletedEvent(size, count, total, path);
		}

		public void onFileReadyEvent(MessageDigest digest, long size, boolean changed, BackupFile file, String name, String path, long time){
			throw new UnsupportedOperationException("Not supported yet.");
		}

		public void onInfo(String message){
			restoreEvent.fireLogInfoEvent(message);
		}

		// Status events are dropped during a restore.
		public void onInfoStatusEvent(String message, long size, int status){
		}

		public void onLogError(String message){
			restoreEvent.fireLogErrEvent(message);
		}

		public void onLogWarn(String message){
			restoreEvent.fireLogWarnEvent(message);
		}

		public void onProgressEvent(long size, int percent){
			restoreEvent.fireProgressEvent(size, percent);
		}

		public void onShadowCopyComplete(){
			throw new UnsupportedOperationException("Not supported yet.");
		}

	};
	/**
	 * Single event source handed to MSVMManager in initVmManager; which listeners are attached to
	 * it decides where manager callbacks go.
	 */
	private MSVMBackupEvent backupEvent = new MSVMBackupEvent();
	/**
	 * Reset to false at the start of runShadowCopy, listFiles and startRestore so a completion
	 * from an earlier call does not carry over.
	 */
	private boolean shadowCopyComplete = false;
	/**
	 * Exactly one of backupSet and restoreSet is set, depending on which constructor ran; the
	 * exception handlers read whichever is non-null.
	 */
	private BackupSet backupSet = null;
	private RestoreFileSet restoreSet = null;
	private BackupSetEvent event;
	private MSVMManager vmManager = null;
	private EventDispatcher restoreEvent;
	/**
	 * Filled by addShadowPath and returned by listFiles as the same object, so a caller holding it
	 * sees it cleared and refilled by the next listFiles.
	 */
	private ArrayList fileList = new ArrayList();
	private ArrayList restoreList = new ArrayList();
	/**
	 * VM paths that may still be backed up; checkVmQuota removes each path when it first matches,
	 * so one entry admits one VM.
	 */
	private ArrayList pendingPaths = new ArrayList();
	/**
	 * Cached current node whose ID prefixes every built path; set lazily by getCurrentNode or
	 * replaced by startRestore.
	 */
	private MSVMManager.Node serverNode = null;
	private MSClusterManager clusterManager = null;
	/**
	 * Callback object given to the manager; each query and path report is routed back to this
	 * session's methods.
	 */
	private MSVMManager.BackupOption backupOption = new MSVMManager.BackupOption()
	{

		public boolean isShadowCopyComplete()
		{
			return HyperVBackupSession.this.isShadowCopyComplete();
		}

		public boolean checkVmQuota(String fileLevelName, String sVMToken)
		{
			return HyperVBackupSession.this.checkVmQuota(fileLevelName, sVMToken);
		}

		// Returns the same flag as isShadowCopyComplete, so once onShadowCopyComplete fires the
		// manager also sees an interruption.
		public boolean isInterrupted()
		{
			return isShadowCopyComplete();
		}

		// Delegates to checkVmQuota, so every selection query also consumes a matching
		// pendingPaths entry.
		public boolean isComponentSelected(String fileLevelName, String sVMToken)
		{
			return checkVmQuota(fileLevelName, sVMToken);
		}

		public void addBackupPath(String sComponentPath, String sLogicalPath, String sFilePath)
		{
			addShadowPath(sComponentPath, sLogicalPath, sFilePath);
		}

		public void addRestorePath(String sComponentPath, String sFileName, String sFilePath)
		{
			HyperVBackupSession.this.addRestorePath(sComponentPath, sFileName, sFilePath);
		}

		public void skipBackupVM(String vmPath, String vmName, boolean isLocal)
		{
			logSkippedVm(vmPath, vmName, isLocal);
		}

	};

	public HyperVBackupSession(BackupSet backupSet, BackupSetEvent event)
			throws MSClusterExpt, MSVMExpt
	{
		this.backupSet = backupSet;
		this.event = event;
		// The listener is attached before initVmManager so the manager is created with an event
		// source already wired to logSkippedVm.
		backupEvent.addListener(vmListener);
		try
		{
			initVmManager(backupSet.getType(), backupEvent);
		}
		catch(MSVMExpt vmException)
		{
			// handleVmException always throws, so a failed manager setup ends construction before
			// any cluster work.
			handleVmException(vmException);
		}
		if(isFailoverCluster())
		{
			try
			{
				// Cluster setup: load the native library, make a ClusterNode from the cluster's
				// path name, set it as the manager's server node, then register one node per
				// cluster group; vmManager must already exist here.
				clusterManager = MSClusterManager.getInstance(this.event);
				clusterManager.loadDLL();
				MSClusterManager$MSCluster cluster = clusterManager.getCluster();
				MSVMManager.ClusterNode currentNode = new MSVMManager.ClusterNode(cluster.getPathName());
				vmManager.setServerNode(currentNode);
				addClusterGroupNodes(currentNode);
			}
			catch(MSClusterExpt clusterException)
			{
				handleClusterException(clusterException);
			}
		}
	}

	public HyperVBackupSession(RestoreFileSet restoreSet, EventDispatcher restoreEvent)
			throws MSClusterExpt, MSVMExpt
	{
		this.restoreSet = restoreSet;
		this.restoreEvent = restoreEvent;
		// Restore sessions route manager events to restoreEvent instead of the backup-side
		// listeners.
		backupEvent.addListener(clusterListener);
		try
		{
			initVmManager(restoreSet.getType(), backupEvent);
		}
		catch(MSVMExpt vmException)
		{
			handleVmException(vmException);
		}
		if(isClusterRestore())
		{
			try
			{
				// For a cluster restore only the library is loaded; no nodes are registered, and
				// startRestore supplies serverNode later.
				clusterManager = MSClusterManager.getInstance(restoreEvent);
				clusterManager.loadDLL();
			}
			catch(MSClusterExpt clusterException)
			{
				handleClusterException(clusterException);
			}
		}
	}

	/**
	 * Synchronized because it shares the completion flag, the listener set and fileList with the
	 * other session calls.
	 */
	public synchronized void runShadowCopy() throws MSVMExpt
	{
		shadowCopyComplete = false;
		backupEvent.addListener(shadowCopyListener);
		try
		{
			vmManager.startShadowCopy(backupOption);
		}
		catch(MSVMExpt vmException)
		{
			handleVmException(vmException);
		}
		finally{
			// Removing the listener in finally keeps a failed run from leaving it attached, which
			// would double-forward events on the next run.
			backupEvent.removeListener(shadowCopyListener);
		}
	}

	public synchronized void endShadowCopy(boolean flag)
	{
		vmManager.endShadowCopy(flag);
	}

	/**
	 * The manager reports each file through backupOption.addBackupPath, which lands in
	 * addShadowPath and appends to fileList before this returns.
	 */
	public synchronized Collection listFiles(String targetPath)
	{
		shadowCopyComplete = false;
		fileList.clear();
		backupEvent.addListener(shadowCopyListener);
		try
		{
			vmManager.getFileList(targetPath, backupOption);
		}
		finally
		{
			backupEvent.removeListener(shadowCopyListener);
		}
		return fileList;
	}

	private boolean isShadowCopyComplete()
	{
		return shadowCopyComplete;
	}

	/**
	 * Builds the rooted selection path, e.g. node ID "HOST1" and "C:\VMs\Guest" give "Microsoft
	 * Windows Virtualization\HOST1\Guest" on Windows. Returns false when the path is neither
	 * selected nor sub-selected, true when it matches a pending path (case-insensitive), and
	 * otherwise logs a quota warning and returns false. A restore session has no backupSet and
	 * gets false.
	 */
	private boolean checkVmQuota(String fileLevelName, String sVMToken)
	{
		String path = buildVmPath(fileLevelName, true);
		if(backupSet != null)
		{
			boolean isSelected = backupSet.isSelected(path, backupSet.getSelectedSourceList(), backupSet.getDeselectedSourceList(), new ArrayList(), true);
			boolean isSubSelected = backupSet.isSubSelected(path, backupSet.getSelectedSourceList(), backupSet.getDeselectedSourceList(), new ArrayList(), true);
			if(!isSelected && !isSubSelected)
				return false;
			boolean bContains = false;
			for(int i = 0; i < pendingPaths.size(); i++)
			{
				if(path.equalsIgnoreCase((String)pendingPaths.get(i)))
				{
					bContains = true;
					// The break right after remove ends the loop, so the shifted indexes are never
					// read.
					pendingPaths.remove(i);
					break;
				}
			}

			if(bContains)
				return true;
			else
			{
				event.fireLogWarnEvent(messages.getMessage("VM_QUOTA_EXCEEDED", sVMToken));
				return false;
			}
		} else
		{
			return false;
		}
	}

	/**
	 * Clears restoreList and keeps serverNode when its ID already equals serverID, else replaces
	 * it, so addRestorePath prefixes targets with this server's ID.
	 */
	public synchronized Collection startRestore(String serverID, String sFileList, String sRestoreOption, String sFilterCriteria)
			throws MSVMExpt
	{
		restoreList.clear();
		if(serverNode == null || !serverNode.getID().equals(serverID))
		{
			serverNode = new MSVMManager.ServerNode(serverID);
		}
		shadowCopyComplete = false;
		try
		{
			vmManager.startRestore(sFileList, sRestoreOption, sFilterCriteria, backupOption);
		}
		catch(MSVMExpt exception)
		{
			handleVmException(exception);
		}
		// Returns the live restoreList that the manager's addRestorePath callbacks filled during
		// startRestore.
		return restoreList;
	}

	/**
	 * Takes the text after the last separator of fileLevelPath (the whole string when there is
	 * none, as -1 + 1 is 0) and prefixes it with the current node ID, plus the virtualization root
	 * folder when addToRootPath is true.
	 */
	public String buildVmPath(String fileLevelPath, boolean addToRootPath)
	{
		String sCurrentNodeID = getCurrentNode().getID();
		String sFileRootPathLevel = fileLevelPath.substring(fileLevelPath.lastIndexOf(File.separator) + 1);
		return (new StringBuffer()).append(addToRootPath ? (new StringBuffer()).append("Microsoft Windows Virtualization").append(File.separator).toString() : "").append(sCurrentNodeID).append(File.separator).append(sFileRootPathLevel).toString();
	}

	/**
	 * Directories get object type 0 and everything else 2; the target type is fixed at 1, the
	 * length is passed as both size arguments and, as text, as the reference size, and the
	 * absolute path becomes the full path.
	 */
	protected BackupFile convertFileToBackupFile(NativeFile file, String sFileRootPath, String sFileOwnerID, String sAclPath, String targetPath)
	{
		String sType = file.isDirectory() ? "" : "";
		ObcLog.debug("convertFileToBackupFile sType ", sType);
		long lLastTimestamp = file.lastModified();
		long lSize = file.length();
		String sPermissions = file.getFilePermission();
		long lReferenceFileSize = file.length();
		int lFileSystemObjectType = file.isDirectory() ? 0 : 2;
		String sFileSystemObjectTargetPath = targetPath;
		String sFileSystemObjectTargetCanonicalPath = "";
		int lFileSystemObjectTargetType = 1;
		BackupFile bkFile = new BackupFile(sType, "", sFileRootPath, Long.toString(lLastTimestamp), -1L, "", false, "", lSize, lSize, "", -1, -1, "", sFileOwnerID, "", "", "", "", "", sPermissions, sAclPath, Long.toString(lReferenceFileSize), "", "", file.getAbsolutePath());
		bkFile.setFileSystemObjectType((byte)lFileSystemObjectType);
		bkFile.setFileSystemObjectTargetPath(sFileSystemObjectTargetPath);
		bkFile.setFileSystemObjectTargetCanonicalPath(sFileSystemObjectTargetCanonicalPath);
		bkFile.setFileSystemObjectTargetType((byte)lFileSystemObjectTargetType);
		ObcLog.debug("convertFileToBackupFile ", bkFile.toString());
		return bkFile;
	}

	/**
	 * Maps a shadow-copy path to a backup root path and appends a BackupFile to fileList unless a
	 * selection check rejects it. A trailing separator is stripped first. Folder keywords are
	 * tested in order, so the first match wins: "C:\VMs\Virtual Machines\a.xml" yields "Virtual
	 * Machines\a.xml", and a path with both "Snapshots" and "Virtual Hard Disks" keeps the
	 * Snapshots suffix and skips the disk selection check.
	 */
	public void addShadowPath(String sComponentPath, String sLogicalPath, String sFilePath)
	{
		NativeFile hFile = FileOps.getFile(sFilePath, true);
		String sFileRootPathLevel = "";
		String sPhysicalPath = sFilePath;
		String sComponentRootPath = resolveNodePath(sComponentPath);
		String sLogicalRootPath = resolveNodePath(sLogicalPath);
		String sFileRootPath;
		if(sPhysicalPath.endsWith(File.separator))
			sPhysicalPath = sPhysicalPath.substring(0, sPhysicalPath.length() - 1);
		if(sPhysicalPath.endsWith("InitialStore.xml"))
		{
			sFileRootPath = "InitialStore.xml";
		} else
		if(sPhysicalPath.indexOf("Snapshots") != -1)
		{
			sFileRootPath = sPhysicalPath.substring(sPhysicalPath.indexOf("Snapshots"));
		} else
		if(sPhysicalPath.indexOf("Virtual Machines") != -1)
		{
			sFileRootPath = sPhysicalPath.substring(sPhysicalPath.indexOf("Virtual Machines"));
		} else
		if(sPhysicalPath.indexOf("Virtual Hard Disks") != -1)
		{
			sFileRootPath = sPhysicalPath.substring(sPhysicalPath.indexOf("Virtual Hard Disks"));
			String sVmPath = MSVMManager.VMFileNode.getSelectionPath(FileOps.getFileName(sPhysicalPath));
			String selectionPath = (new StringBuffer()).append("Microsoft Windows Virtualization").append(File.separator).append(sComponentRootPath).append(File.separator).append(sVmPath).toString();
			// A disk whose selection path is not chosen in the backup set is left out; returning
			// here adds nothing to fileList.
			if(!backupSet.isPathSelected(selectionPath))
				return;
		} else
		if(sPhysicalPath.endsWith("") || sPhysicalPath.endsWith(""))
		{
			// Paths reaching this branch get the same selection check and are stored under Virtual
			// Hard Disks by file name alone.
			String sVmPath = MSVMManager.VMFileNode.getSelectionPath(FileOps.getFileName(sPhysicalPath));
			String selectionPath = (new StringBuffer()).append("Microsoft Windows Virtualization").append(File.separator).append(sComponentRootPath).append(File.separator).append(sVmPath).toString();
			if(!backupSet.isPathSelected(selectionPath))
				return;
			sFileRootPath = (new StringBuffer()).append("Virtual Hard Disks").append(File.separator).append(FileOps.getFileName(sPhysicalPath)).toString();
		} else
		{
			sFileRootPath = vmManager.ShadowPathToVolume(sPhysicalPath).replace(":", "_");
		}
		// The target keeps the volume form returned by ShadowPathToVolume, while the root path is
		// prefixed with the component root, e.g. "HOST1\comp\Virtual Machines\a.xml".
		String sTargetPath = vmManager.ShadowPathToVolume(sPhysicalPath);
		sFileRootPath = (new StringBuffer()).append(sComponentRootPath).append(File.separator).append(sFileRootPath).toString();
		// The logical root path is passed as the owner ID argument.
		BackupFile bkFile = convertFileToBackupFile(hFile, sFileRootPath, sLogicalRootPath, "", sTargetPath);
		fileList.add(bkFile);
	}

	/**
	 * Turns one manager restore report into a RestoreTarget; it reads serverNode directly, so it
	 * relies on startRestore having set it first.
	 */
	public void addRestorePath(String sComponentPath, String sFileName, String sFilePath)
	{
		ObcLog.debug("addRestorePath", (new StringBuffer()).append("sComponentPath ").append(sComponentPath).append(" sFileName ").append(sFileName).append(" sFilePath ").append(sFilePath).toString());
		sComponentPath = joinPath(serverNode.getID(), sComponentPath);
		ObcLog.debug("addRestorePath", (new StringBuffer()).append("After sComponentPath ").append(sComponentPath).append(" sFileName ").append(sFileName).append(" sFilePath ").append(sFilePath).toString());
		String sFileRootPathLevel = "";
		String sFileRootPath;
		// InitialStore.xml sits directly under the component path; the restore path adds a
		// separator only when sFilePath lacks a trailing one.
		if(sFileName.equals("InitialStore.xml"))
		{
			sFileRootPath = (new StringBuffer()).append(sComponentPath).append(File.separator).append(sFileName).toString();
			String sRestorePath;
			if(sFilePath.endsWith(File.separator))
				sRestorePath = (new StringBuffer()).append(sFilePath).append(sFileName).toString();
			else
				sRestorePath = (new StringBuffer()).append(sFilePath).append(File.separator).append(sFileName).toString();
			RestoreTarget restoreFile = new RestoreTarget(sFileRootPath, sRestorePath, true);
			restoreList.add(restoreFile);
			return;
		}
		// Folder keywords are tested in order and the first match gives the level; the matched
		// text runs to the end of sFilePath.
		if(sFilePath.indexOf("Snapshots") != -1)
			sFileRootPathLevel = sFilePath.substring(sFilePath.indexOf("Snapshots"));
		else
		if(sFilePath.indexOf("Virtual Machines") != -1)
			sFileRootPathLevel = sFilePath.substring(sFilePath.indexOf("Virtual Machines"));
		else
		if(sFilePath.indexOf("Virtual Hard Disks") != -1)
			sFileRootPathLevel = sFilePath.substring(sFilePath.indexOf("Virtual Hard Disks"));
		else
		if(sFileName.endsWith("") || sFileName.endsWith(""))
			sFileRootPathLevel = (new StringBuffer()).append("Virtual Hard Disks").append(File.separator).append(FileOps.getFileName(sFilePath)).toString();
		else
			sFileRootPathLevel = sFilePath;
		if(sFileRootPathLevel.endsWith(File.separator))
			sFileRootPathLevel = sFileRootPathLevel.substring(0, sFileRootPathLevel.length() - 1);
		RestoreTarget restoreFile;
		// "*" stands for a whole folder: the target is the folder itself with flag false.
		// Otherwise the file name is appended, e.g. component "S1\comp", sFilePath "E:\VM\Virtual
		// Machines\" and name "a.xml" give "S1\comp\Virtual Machines\a.xml" and restore path
		// "E:\VM\Virtual Machines\a.xml", flag true.
		if("*".equals(sFileName))
		{
			sFileRootPath = (new StringBuffer()).append(sComponentPath).append(File.separator).append(sFileRootPathLevel).toString();
			restoreFile = new RestoreTarget(sFileRootPath, sFilePath, false);
		} else
		{
			sFileRootPath = (new StringBuffer()).append(sComponentPath).append(File.separator).append(sFileRootPathLevel).append(File.separator).append(sFileName).toString();
			String sRestorePath;
			if(sFilePath.endsWith(File.separator))
				sRestorePath = (new StringBuffer()).append(sFilePath).append(sFileName).toString();
			else
				sRestorePath = (new StringBuffer()).append(sFilePath).append(File.separator).append(sFileName).toString();
			restoreFile = new RestoreTarget(sFileRootPath, sRestorePath, true);
		}
		restoreList.add(restoreFile);
	}

	public HashMap getComponentList()
	{
		return vmManager.getBackupComponentList();
	}

	/**
	 * Prefixes the current node's ID, which may lazily set serverNode through getCurrentNode.
	 */
	public String resolveNodePath(String fileLevel)
	{
		return joinPath(getCurrentNode().getID(), fileLevel);
	}

	/**
	 * Only the part FileOps.getFileName returns for sFileLevel is kept, joined to the node ID by
	 * one separator.
	 */
	public String joinPath(String sNodeID, String sFileLevel)
	{
		String sFileLevelName = FileOps.getFileName(sFileLevel);
		return (new StringBuffer()).append(sNodeID).append(File.separator).append(sFileLevelName).toString();
	}

	public void saveComponentXml(String sFileName)
	{
		vmManager.saveComponentXML(sFileName);
	}

	public void saveWriterXml(String sFileName)
	{
		vmManager.saveWriterXML(sFileName);
	}

	public Collection listVmNodes(String sCurrentNodeID)
			throws MSVMExpt
	{
		Collection collection;
		try
		{
			collection = vmManager.list(sCurrentNodeID);
		}
		catch(MSVMExpt exception)
		{
			handleVmException(exception);
			return null;
		}
		return collection;
	}

	public void endRestore()
	{
		vmManager.endRestore();
	}

	/**
	 * A clone is stored, so later changes to the caller's list do not alter the quota;
	 * getPendingPaths returns the live list, showing removals made by checkVmQuota.
	 */
	public void setPendingPaths(ArrayList paths)
	{
		pendingPaths = (ArrayList)paths.clone();
	}

	public ArrayList getPendingPaths()
	{
		return pendingPaths;
	}

	/**
	 * Creates the manager on the first call only. With R2 installed the type must be the R2 or R2
	 * failover-cluster name; with only the first release installed it must be the plain name; with
	 * neither, hyperVNotInstalled is thrown. So an R2 host rejects a set typed for the plain
	 * version.
	 */
	public void initVmManager(String sBackupSetVersion, MSVMBackupEvent backuEvent)
			throws MSVMExpt
	{
		if(vmManager == null)
		{
			if(AppConfig.hyperVR2Installed)
			{
				if(!sBackupSetVersion.equals("Microsoft Hyper-V Server R2") && !sBackupSetVersion.equals("Microsoft Hyper-V Server R2 (Failover Cluster)"))
					throw new MSVMExpt(BackupContext.getObcRes().getMessage("BS_HYPER_V_VERSION_MISMATCH"));
			} else
			if(AppConfig.hyperVInstalled)
			{
				if(!sBackupSetVersion.equals("Microsoft Hyper-V Server"))
					throw new MSVMExpt(BackupContext.getObcRes().getMessage("BS_HYPER_V_VERSION_MISMATCH"));
			} else
			{
				throw new MSVMExpt.hyperVNotInstalled(BackupContext.getObcRes().getMessage("BS_HYPER_V_NOT_FOUND"));
			}
			vmManager = MSVMManager.getInstance(backuEvent, sBackupSetVersion);
		}
	}

	/**
	 * Reports the installed version; the failover-cluster type name is never returned here.
	 */
	public static String getHyperVVersion()
			throws MSVMExpt.hyperVNotInstalled
	{
		if(AppConfig.hyperVR2Installed)
			return "Microsoft Hyper-V Server R2";
		if(AppConfig.hyperVInstalled)
			return "Microsoft Hyper-V Server";
		else
			throw new MSVMExpt.hyperVNotInstalled(BackupContext.getObcRes().getMessage("BS_HYPER_V_NOT_FOUND"));
	}

	/**
	 * Always throws: a native-library failure is rethrown with a message naming the current set's
	 * type, a missing install with the standard message, and anything else unchanged.
	 */
	private void handleVmException(MSVMExpt vmException)
			throws MSVMExpt
	{
		if(vmException instanceof MSVMExpt.FailLoadNativeDll)
			throw new MSVMExpt.FailLoadNativeDll(BackupContext.getObcRes().getMessage("BS_FAIL_RUN_32_BIT", backupSet != null ? backupSet.getType() : restoreSet.getType()));
		if(vmException instanceof MSVMExpt.hyperVNotInstalled)
			throw new MSVMExpt.hyperVNotInstalled(BackupContext.getObcRes().getMessage("BS_HYPER_V_NOT_FOUND"));
		else
			throw vmException;
	}

	/**
	 * Chooses and caches the node on first use: a ClusterNode from the cluster path name when a
	 * cluster manager is loaded, otherwise the manager's own server node.
	 */
	public MSVMManager.Node getCurrentNode()
	{
		if(serverNode == null)
		{
			if(clusterManager != null)
			{
				if(serverNode == null)
					serverNode = new MSVMManager.ClusterNode(clusterManager.getCluster().getPathName());
			} else
			{
				serverNode = vmManager.getServerNode();
			}
		}
		return serverNode;
	}

	/**
	 * Reads backupSet, so it needs a backup session; the backup constructor is its caller here.
	 */
	public boolean isFailoverCluster()
	{
		return "Microsoft Hyper-V Server R2 (Failover Cluster)".equals(backupSet.getType());
	}

	public boolean isClusterRestore()
	{
		return "Microsoft Hyper-V Server R2 (Failover Cluster)".equals(restoreSet.getType());
	}

	/**
	 * Returns null when no cluster manager was loaded, as for non-cluster sets.
	 */
	public Collection listClusterNodes(String sCurrentNodeID)
	{
		if(clusterManager == null)
			return null;
		else
			return clusterManager.list(sCurrentNodeID);
	}

	/**
	 * Lists the children of the current node's selection path and returns the first whose ID
	 * equals sCurrentNodeID ignoring case, or null when none matches or no cluster manager is
	 * loaded.
	 */
	public MSClusterManager$ClusterGroup findClusterGroup(String sCurrentNodeID)
	{
		if(clusterManager == null)
			return null;
		Collection list = clusterManager.list(getCurrentNode().getSelectionPath());
		if(list != null)
		{
			for(Object item : list)
			{
				MSClusterManager$ClusterGroup clusterGroup = (MSClusterManager$ClusterGroup)item;
				if(clusterGroup.getID().equalsIgnoreCase(sCurrentNodeID))
					return clusterGroup;
			}
		}
		return null;
	}

	public void initCluster()
	{
		if(clusterManager != null)
			clusterManager.init();
	}

	/**
	 * This and the other handle-returning wrappers give 0L when no cluster manager is loaded.
	 */
	public long openCluster(String sCurrentNodeID, EventHandler eventHandler)
	{
		if(clusterManager != null)
			return clusterManager.openCluster(sCurrentNodeID, eventHandler);
		else
			return 0L;
	}

	public void closeCluster(long hClusterHandle)
	{
		if(clusterManager != null)
			clusterManager.closeCluster(hClusterHandle);
	}

	public long createVmClusterGroup(long hClusterHandle, String name, EventHandler eventHandler)
	{
		// The group name is passed as both name arguments.
		if(clusterManager != null)
			return clusterManager.createVMClusterGroup(hClusterHandle, name, name, eventHandler);
		else
			return 0L;
	}

	public void closeClusterGroup(long hClusterGroupHandle, EventHandler eventHandler)
	{
		if(clusterManager != null)
			clusterManager.closeClusterGroup(hClusterGroupHandle, eventHandler);
	}

	public void setClusterGroupNode(long hClusterGroupHandle, long hClusterNodeHandle, String ownerList[], int ownerCount)
	{
		if(clusterManager != null)
			clusterManager.setClusterGroupNode(hClusterGroupHandle, hClusterNodeHandle, ownerList, ownerCount);
	}

	public void loadClusterGroup(long hClusterHandle, MSClusterManager$ClusterGroup group)
	{
		if(clusterManager != null)
			clusterManager.loadClusterGroup(hClusterHandle, group);
	}

	public void loadClusterGroupResource(long hClusterHandle, long hClusterResourceHandle, MSClusterManager$ClusterGroupResource clusterGroupResource)
	{
		if(clusterManager != null)
			clusterManager.loadClusterGroupResource(hClusterHandle, hClusterResourceHandle, clusterGroupResource);
	}

	public void destroyClusterGroup(long hClusterGroupHandle, String groupName)
	{
		if(clusterManager != null)
			clusterManager.destroyClusterGroup(hClusterGroupHandle, groupName);
	}

	public long createClusterGroupResource(long hClusterGroupHandle, long hClusterHandle, String typeName, String resourceName, EventHandler eventHandler)
	{
		if(clusterManager != null)
			return clusterManager.createClusterGroupResource(hClusterGroupHandle, hClusterHandle, typeName, resourceName, eventHandler);
		else
			return 0L;
	}

	public void closeClusterGroupResource(long hClusterResourceHandle, EventHandler eventHandler)
	{
		if(clusterManager != null)
			clusterManager.closeClusterGroupResource(hClusterResourceHandle, eventHandler);
	}

	public void setClusterGroupResourceProperties(long hClusterResourceHandle, byte commonData[], byte privateData[])
	{
		if(clusterManager != null)
			clusterManager.setClusterGroupResourceProperties(hClusterResourceHandle, commonData, privateData);
	}

	public void setClusterGroupResourceDependency(long hClusterResourceHandle, long hDependentResourceHandle, String className)
	{
		if(clusterManager != null)
			clusterManager.setClusterGroupResourceDependency(hClusterResourceHandle, hDependentResourceHandle, className);
	}

	public void setClusterGroupProperties(long hClusterGroupHandle, byte commonData[], byte privateData[])
	{
		if(clusterManager != null)
			clusterManager.setClusterGroupProperties(hClusterGroupHandle, commonData, privateData);
	}

	public void addClusterGroupResourceNode(long hClusterResourceHandle, long hClusterNodeHandle, String nodeName)
	{
		if(clusterManager != null)
			clusterManager.addClusterGroupResourceNode(hClusterResourceHandle, hClusterNodeHandle, nodeName);
	}

	public void removeClusterGroupResourceNode(long hClusterResourceHandle, long hClusterNodeHandle, String nodeName)
	{
		if(clusterManager != null)
			clusterManager.removeClusterGroupResourceNode(hClusterResourceHandle, hClusterNodeHandle, nodeName);
	}

	public void setClusterGroupResourceName(long hClusterResourceHandle, String newName)
	{
		if(clusterManager != null)
			clusterManager.setClusterGroupResourceName(hClusterResourceHandle, newName);
	}

	public void offlineClusterGroupResource(long hClusterResourceHandle)
	{
		if(clusterManager != null)
			clusterManager.offlineClusterGroupResource(hClusterResourceHandle);
	}

	public void onlineClusterGroupResource(long hClusterResourceHandle)
	{
		if(clusterManager != null)
			clusterManager.onlineClusterGroupResource(hClusterResourceHandle);
	}

	public long createClusterDiskResource(long hClusterGroupHandle, long hClusterHandle, String resourceName, byte commonProperties[], byte privateProperties[])
	{
		if(clusterManager != null)
			return clusterManager.createClusterGroupResourceClusterDisk(hClusterGroupHandle, hClusterHandle, resourceName, commonProperties, privateProperties);
		else
			return 0L;
	}

	/**
	 * Always throws, on the same pattern as handleVmException: library and not-found errors are
	 * rethrown with resource messages, anything else unchanged.
	 */
	private void handleClusterException(MSClusterExpt clusterException)
			throws MSClusterExpt
	{
		if(clusterException instanceof MSClusterExpt.UnableToLoadLibrary)
			throw new MSClusterExpt.UnableToLoadLibrary(BackupContext.getObcRes().getMessage("BS_FAIL_RUN_32_BIT", backupSet != null ? backupSet.getType() : restoreSet.getType()));
		if(clusterException instanceof MSClusterExpt.ClusterNotFoundException)
			throw new MSClusterExpt.ClusterNotFoundException(BackupContext.getObcRes().getMessage("CLUSTER_NOT_FOUND"));
		else
			throw clusterException;
	}

	/**
	 * Takes the VM name after the last backslash, e.g. "C:\VMs\Guest1" gives "Guest1", and picks
	 * the reason message by isLocal; both messages go to event as warnings.
	 */
	public void logSkippedVm(String vmPath, String vmName, boolean isLocal)
	{
		String sVmName = vmPath.substring(vmPath.lastIndexOf("\\") + 1);
		if(isLocal)
			event.fireLogWarnEvent(messages.getMessage("MSG_WITH_REASON", messages.getMessage("SKIP_BACKUP_VM", sVmName), messages.getMessage("CLUSTER_VOL_NOT_LOCAL", vmName)));
		else
			event.fireLogWarnEvent(messages.getMessage("MSG_WITH_REASON", messages.getMessage("SKIP_BACKUP_VM", sVmName), messages.getMessage("GET_VOL_GUID_FAILED", vmName)));
	}

	/**
	 * Hashes the UTF-8 bytes of s; when that throws, the fallback fills a 32-byte seed 0..31 and
	 * folds each character's high then low byte into it.
	 */
	public static String computeDigest(String s)
	{
		byte digest[] = new byte[32];
		try
		{
			MessageDigest googlemon = MessageDigest.getInstance("");
			googlemon.update(s.getBytes("UTF-8"), 0, s.length());
			digest = googlemon.digest();
		}
		catch(Exception exception)
		{
			// Fallback: XOR the characters' high and low bytes cyclically into a fixed seed
			int i;
			for(i = 0; i < digest.length; i++)
				digest[i] = (byte)i;

			i = -1;
			for(int j = 0; j < s.length(); j++)
			{
				char c = s.charAt(j);
				byte MSB = (byte)(c >> 8);
				byte LSB = (byte)(c & 0xff);
				// i wraps from the last index back to -1 so the pre-increment restarts at 0, e.g.
				// the first character XORs bytes 0 and 1 and the 16th XORs bytes 30 and 31.
				if(i == -1 || i == digest.length - 1)
					i = -1;
				digest[++i] ^= MSB;
				if(i == -1 || i == digest.length - 1)
					i = -1;
				digest[++i] ^= LSB;
			}

		}
		// Each byte becomes two hex digits: toHexString sign-extends negatives, so -1 gives
		// "ffffffff" trimmed to "ff", while 5 gives "5" padded to "05"; a 32-byte digest yields 64
		// characters.
		StringBuffer strBuf = new StringBuffer(digest.length << 1);
		for(int i = 0; i < digest.length; i++)
		{
			String hex = Integer.toHexString(digest[i]);
			if(hex.length() < 2)
			{
				strBuf.append("0");
			} else
			{
				if(hex.length() > 2)
					hex = hex.substring(hex.length() - 2);
			}
			strBuf.append(hex);
		}

		return strBuf.toString();
	}

	/**
	 * True when some entry in fileList has the same full path ignoring case but a different target
	 * path; entries with an equal target path are not counted.
	 */
	public boolean isDuplicatePath(BackupFile bf)
	{
		for(int i = 0; i < fileList.size(); i++)
		{
			BackupFile file2 = (BackupFile)fileList.get(i);
			if(!file2.getFileSystemObjectTargetPath().equals(bf.getFileSystemObjectTargetPath()) && file2.getFullPath().equalsIgnoreCase(bf.getFullPath()))
				return true;
		}

		return false;
	}

	/**
	 * Registers one ClusterGroupNode per cluster-group child of the given node, with the group's
	 * path name in upper case; other items are skipped.
	 */
	public void addClusterGroupNodes(MSVMManager.Node currentNode)
	{
		Collection list = clusterManager.list(currentNode.getSelectionPath());
		if(list != null)
		{
			java.util.Iterator iter = list.iterator();
			while(iter.hasNext())
			{
				MSClusterManager$MSCluster cluster = (MSClusterManager$MSCluster)iter.next();
				if(cluster instanceof MSClusterManager$ClusterGroup)
				{
					MSVMManager.ClusterGroupNode groupNode = new MSVMManager.ClusterGroupNode(currentNode.getSelectionPath(), cluster.getPathName().toUpperCase(), cluster.getName());
					vmManager.addVMNode(groupNode);
				}
			}
		}
	}

}
