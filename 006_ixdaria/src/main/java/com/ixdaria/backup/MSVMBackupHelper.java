/*
 * Connects backup and restore of Hyper-V virtual machines to one MSVMManager, obtained through
 * initManager with the Hyper-V version the constructor expects. The backup constructor takes that
 * version from the backup set's notes and registers the backup listener. The restore constructor
 * takes it from the config and registers the restore listener, leaving backupSet and
 * backupSetEvent null. listFiles clears fileEntries, asks the manager for a component's files and
 * returns that list, which addSnapshotEntry fills. startRestore returns restoreEntries, which
 * addRestoreEntry fills.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.EventListener;
import com.ixdaria.afc.msvm.MSVMBackupEvent;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.afc.msvm.MSVMManager;
import com.ixdaria.ani.util.FileEntry;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.AppLog;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class MSVMBackupHelper
{
	private static final ObcRes res = AppContext.getObcRes();	
	private MSVMBackupEvent.Listener backupListener = new BackupListener(this);
	private EventListener eventListener = new EventListener2(this);
	private MSVMBackupEvent.Listener restoreListener = new RestoreListener(this);
	public static String snapshotsFolder = "Snapshots";
	public static String vmFolder = "Virtual Machines";
	public static String vhdFolder = "Virtual Hard Disks";
	public static String initialStoreFolder = "Initial Store";
	private MSVMBackupEvent backupEvent = new MSVMBackupEvent();
	private boolean completed = false;
	private BackupSet backupSet = null;
	private BackupSetEvent backupSetEvent;
	private MSVMManager manager = null;
	private ProgressListener progressListener;
	private ArrayList fileEntries = new ArrayList();
	private HashMap restoreEntries  = new HashMap();
	/**
	 * Holds paths in the form buildPath(path, true) returns, because isQuotaExceeded looks them up
	 * in that form.
	 */
	private ArrayList quotaPaths = new ArrayList();
	private String restorePath = "";
	private MSVMManager.BackupOption backupOption = new ShadowBackupOption(this);
	
	public MSVMBackupHelper(BackupSet backupSet, BackupSetEvent event) throws MSVMExpt {
		this.backupSet  = backupSet;
		this.backupSetEvent = event;
		backupEvent.addListener(backupListener);
		try {
			initManager(backupSet.getNotes(), backupEvent);
		}
		catch (MSVMExpt ex) {
			handleException(ex);
		}
	}
	
	public MSVMBackupHelper(BackupSetConfig config, ProgressListener pl) throws MSVMExpt {
		this.progressListener = pl;
		backupEvent.addListener(restoreListener);
		try {
			initManager(config.getHyperVVersion(), backupEvent);
		}
		catch (MSVMExpt ex) {
			handleException(ex);
		}
	}
	
	/**
	 * Needs the backup constructor, since backupSetEvent is null otherwise. The event listener is
	 * attached only while the manager runs and is removed in finally, so a failed shadow copy does
	 * not leave it registered.
	 */
	public synchronized void startShadowCopy() throws MSVMExpt
	{
		completed = false;
		backupSetEvent.addListener(eventListener);
		try {
			manager.startShadowCopy(backupOption);
		}
		catch (MSVMExpt ex) {
			handleException(ex);
		}
		finally {
			backupSetEvent.removeListener(eventListener);
		}
	}
	
	public synchronized void endShadowCopy(boolean usingShadow)
	{
		manager.endShadowCopy(usingShadow);
	}
	
	public synchronized ArrayList listFiles(String component)
	{
		// Clearing first means the result holds only entries added since this call began. The same
		// list object is returned every time, so a caller that keeps it sees it emptied by the
		// next call.
		completed = false;
		fileEntries.clear();
		backupSetEvent.addListener(eventListener);
		try {
			manager.getFileList(component, backupOption);
		}
		finally {
			backupSetEvent.removeListener(eventListener);
		}
		return fileEntries;
	}
	
	private boolean isCompleted()
	{
		return completed;
	}

	/**
	 * Answers true only for a path already recorded through addQuotaPath, and that check comes
	 * before the selection test, so a recorded path logs nothing. A selected but unrecorded path
	 * logs the VM_QUOTA_EXCEEDED warning and still answers false. Without a backup set the answer
	 * is false.
	 */
	private boolean isQuotaExceeded(String path, String component)
	{
		String completePath = buildPath(path, true);
		if (backupSet != null) {
			boolean selected = backupSet.isSelectedPath(completePath);
			if (quotaPaths.contains(completePath)) {
				return true;
			}
			if (selected) {
				backupSetEvent.fireLogWarnEvent(res.getMessage("VM_QUOTA_EXCEEDED", component));
				return false;
			}
		}
		return false;
	}

	/**
	 * restoreEntries is not cleared here, so the returned map also holds entries from earlier
	 * calls, and a new entry with a used key replaces the old one. addRestoreEntry joins each
	 * component under the restorePath stored here.
	 */
	public synchronized HashMap startRestore(String restorePath, String statePath, String target, String component)
			throws MSVMExpt
	{
		if (!this.restorePath.equals(restorePath)) {
			this.restorePath = restorePath;
		}
		completed = false;
		try {
			manager.startRestore(statePath, target, component, backupOption);
		}
		catch (MSVMExpt ex) {
			handleException(ex);
		}
		return restoreEntries;
	}

	/**
	 * Keeps only the part after the last separator; with no separator, lastIndexOf gives -1 and
	 * the whole string is kept. C:\VMs\web01 with addRoot becomes Microsoft Windows
	 * Virtualization\<platform>\web01.
	 */
	public String buildPath(String component, boolean addRoot)
	{
		String platform = Platform.getPlatformName();
		String name = component.substring(component.lastIndexOf(File.separator) + 1);
		return (addRoot ?  "Microsoft Windows Virtualization" + File.separator : "") + platform + File.separator + name;
	}
	
	/**
	 * Directories get type T and attribute 0, files type F and attribute 2. The file length fills
	 * both size arguments and the length string, and the compress type is fixed at 1.
	 */
	protected BackupFileLocal createBackupFile(FileEntry fi, String relativePath, String fullPath, String targetPath)
	{
		String sType = fi.isDirectory() ? "T" : "F";

		AppLog.log("convertFileToBackupFile sType ", sType);
		
		long lastModified = fi.lastModified();
		long size = fi.length();
		String filePermission = fi.getFilePermission();
		long length = fi.length();
		String targetPath2 = "";
	    int attributes = fi.isDirectory() ? 0 : 2;
	    int compressType = 1;

	    BackupFileLocal bf = new BackupFileLocal(sType, "", relativePath, 
                Long.toString(lastModified), -1L, "", false, "",
                size, size, "",
                -1, -1, "", fullPath, "", "",
                "", "", "", filePermission, targetPath, 
                Long.toString(length), "", fi.getAbsolutePath());

	    bf.setAttributes((byte) attributes);
	    bf.setTargetPath(targetPath2);
	    bf.setVirtualPath("");
	    bf.setCompressType((byte)compressType);	    
	    AppLog.log("convertFileToBackupFile ", bf.toString());
	    return bf;
	}
	
	/**
	 * Add a file for backing up with the process.
	 */
	public void addSnapshotEntry(String component, String fileName, String filePath)
	{
		// The file entry is read with the path as given, before the trailing separator is cut off
		// below.
		FileEntry fi = FileOps.getFileEntry(filePath, true);
		String componentName = buildServerPath(component);
		String fullPath = buildServerPath(fileName);
		String relativePath = "";
		
		if (filePath.endsWith(File.separator)) {
			filePath = filePath.substring(0, filePath.length() - 1);
		}
		
		// The order of these tests matters: a path containing both Snapshots and Virtual Machines
		// takes the Snapshots branch, and the extension test applies only when no folder marker
		// matched. For ...\Virtual Machines\abc.xml the relative path is Virtual Machines\abc.xml.
		// Any other path is passed to the manager's ShadowPathToVolume, and colons in the result
		// become underscores, so a returned D:\data becomes D_\data.
		if (filePath.endsWith("InitialStore.xml")) {
			relativePath = "InitialStore.xml";
		} else if (filePath.indexOf(snapshotsFolder) != -1) {
			relativePath = filePath.substring(filePath.indexOf(snapshotsFolder));
		} else if (filePath.indexOf(vmFolder) != -1) {
			relativePath = filePath.substring(filePath.indexOf(vmFolder));
		} else if (filePath.indexOf(vhdFolder) != -1) {
			relativePath = filePath.substring(filePath.indexOf(vhdFolder));
		} else if (filePath.endsWith(".avhd") ||
				   filePath.endsWith(".vhd")) {
			String vhdPath = FileOps.getFileName(filePath);
			relativePath = vhdFolder + File.separator + vhdPath;
		} else { // Volumes
			String volumePath = manager.ShadowPathToVolume(filePath);
			volumePath = volumePath.replace(":", "_");
			relativePath = volumePath;
		}
		BackupFileLocal bf = createBackupFile(fi, componentName + File.separator + relativePath, fullPath, "");
		fileEntries.add(bf);
	}
	
	/**
	 * Add a file (or directory) for restoring from the job.
	 */
	public void addRestoreEntry(String component, String fileName, String filePath)
	{
		
		AppLog.log("addRestorePath", "sComponentPath " + component + " sFileName " + fileName + " sFilePath " + filePath);
		// The component is placed under the restorePath set by startRestore, so that call must
		// come first for the entries to belong to the current restore.
		component = joinPath(restorePath, component);
		AppLog.log("addRestorePath", "After sComponentPath " + component + " sFileName " + fileName + " sFilePath " + filePath);
		
		String relativeName = "";
		// InitialStore.xml skips the folder tests and maps straight to
		// <component>\InitialStore.xml. The target adds a separator only when filePath lacks one,
		// so C:\vm\ and C:\vm both give C:\vm\InitialStore.xml.
		if (fileName.equals("InitialStore.xml")) {
			relativeName = component + File.separator + fileName;
			String targetName = "";
			if (filePath.endsWith(File.separator)) {
				targetName = filePath + fileName;
			}
			else {
				targetName = filePath + File.separator + fileName;
			}
			RestoreEntry entry = new RestoreEntry(relativeName, targetName, true);
			restoreEntries.put(entry.getKey(), entry);
			return;
		}
		
		String relativePath = "";
		// Uses the same folder markers as addSnapshotEntry. Here the extension test looks at
		// fileName, and the fallback keeps the whole filePath instead of resolving a volume.
		if (filePath.indexOf(snapshotsFolder) != -1) {
			relativePath = filePath.substring(filePath.indexOf(snapshotsFolder));
		} else if (filePath.indexOf(vmFolder) != -1) {
			relativePath = filePath.substring(filePath.indexOf(vmFolder));
		} else if (filePath.indexOf(vhdFolder) != -1) {
			relativePath = filePath.substring(filePath.indexOf(vhdFolder));
		} else if (fileName.endsWith(".avhd") ||
				   fileName.endsWith(".vhd")) {
			String vhdPath = FileOps.getFileName(filePath);
			relativePath = vhdFolder + File.separator + vhdPath;
		} else {
			relativePath = filePath;
		}
		if (relativePath.endsWith(File.separator)) {
			relativePath = relativePath.substring(0, relativePath.length() - 1);
		}
		
		RestoreEntry entry = null;
		// A * name stands for a whole directory: its relative path is the component plus the
		// relative path, the target is filePath unchanged, and the flag is false. Other names get
		// the file name appended to both paths and the flag true. For filePath D:\Virtual Hard
		// Disks\ and disk.vhd, the relative path ends in Virtual Hard Disks\disk.vhd and the
		// target is D:\Virtual Hard Disks\disk.vhd.
		if ("*".equals(fileName)) {
			relativePath = component + File.separator + relativePath;
			String targetName = filePath;
			entry = new RestoreEntry(relativePath, targetName, false);
		}
		else {
			relativePath = component + File.separator + relativePath + File.separator + fileName;
			String targetName = "";
			if (filePath.endsWith(File.separator)) {
				targetName = filePath + fileName;
			}
			else {
				targetName = filePath + File.separator + fileName;
			}
			entry = new RestoreEntry(relativePath, targetName, true);
		}

		restoreEntries.put(entry.getKey(), entry);
	}

	/**
	 * Get a list of components available for backup.
	 */
	public HashMap getBackupComponents()
	{
		return manager.getBackupComponentList();
	}

	
	public String buildServerPath(String component)
	{
		String serverName = MSVMManager.getServerName();
		return joinPath(serverName, component);
	}

	public String joinPath(String left, String right)
	{
		right = FileOps.getFileName(right);
		return left + File.separator + right;
	}
	
	public void finishComponent(String component, boolean completed)
	{
		manager.finishBackupComponent(component, completed);
	}
	
	public void saveComponentXml(String filename)
	{
		manager.saveComponentXML(filename);
	}
	
	public void saveWriterXml(String filename)
	{
		manager.saveWriterXML(filename);
	}       
	
	public Collection listEntries(String path) throws MSVMExpt
	{
		try {
			return manager.list(path);
		}
		catch (MSVMExpt ex) {
			handleException(ex);
			return null;
		}
	}
	
	public void endRestore()
	{
		manager.endRestore();
	}

	public void addQuotaPath(String path)
	{
		quotaPaths.add(path);
	}
	
	/**
	 * The backslash split is tried first, and the forward-slash split runs only when that gives a
	 * single token. The result is true only for exactly one non-empty token, so a\b and a/b are
	 * both false.
	 */
	public static boolean isSingleSegment(String path) {
		String[] tokens = StringUtil.split(path, "\\");
		if (tokens.length == 1) {
			tokens = StringUtil.split(path, "/");
			if (tokens.length == -1)
			return false;
		}
		if (tokens.length == 1)
		{
			return !"".equals(tokens[0]);
		}
		return false;
	}	

	public void initManager(String hyperVVersion, MSVMBackupEvent eventHandler) throws MSVMExpt
	{
		// The manager is created once. Later calls keep it and skip the version check, which fails
		// when the expected version differs from the host's.
		if (manager == null) {
			
			if (! hyperVVersion.equals(MSVMBackupHelper.getHyperVVersion())) {
				throw new MSVMExpt(AppContext.getObcRes().getMessage("BS_HYPER_V_VERSION_MISMATCH"));
			}
			
			manager = MSVMManager.getInstance(eventHandler, hyperVVersion);
		}
	}	
	
	public static String getHyperVVersion() throws MSVMExpt.hyperVNotInstalled
	{
		// R2 is tested first, so a host with both flags set reports the R2 string.
		if (Platform.IS_WIN2008_R2) 
		{
			return "Microsoft Hyper-V Server R2";
		}
		else if (Platform.IS_WIN2008)
		{
			return "Microsoft Hyper-V Server";
		}
		else
		{
			throw new MSVMExpt.hyperVNotInstalled(AppContext.getObcRes().getMessage("BS_HYPER_V_NOT_FOUND"));
		}
	}
	
	/**
	 * Never returns normally. The two known failures are replaced by new exceptions with localized
	 * messages, and any other MSVMExpt is rethrown unchanged. Without a backup set, building the
	 * native DLL message calls getHyperVVersion, which can throw hyperVNotInstalled instead.
	 */
	private void handleException(MSVMExpt ex) throws MSVMExpt {
		if (ex instanceof MSVMExpt.FailLoadNativeDll) {
			throw new MSVMExpt.FailLoadNativeDll(AppContext.getObcRes().getMessage("BS_FAIL_RUN_32_BIT", backupSet != null ? backupSet.getNotes() : MSVMBackupHelper.getHyperVVersion()));
		}
		else if (ex instanceof MSVMExpt.hyperVNotInstalled) {
			throw new MSVMExpt.hyperVNotInstalled(AppContext.getObcRes().getMessage("BS_HYPER_V_NOT_FOUND"));
		}
		else {
			throw ex;
		}
	}
}
