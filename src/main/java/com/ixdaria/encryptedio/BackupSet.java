package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.FileOps;
import com.ixdaria.backup.CryptoSettings;
import com.ixdaria.backup.PlatformFlags;
import com.ixdaria.backup.SystemConstants;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.ScheduleEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A backup set of the user's profile, read from and written to its BACKUP_SET element: the settings
 * are the element's attributes, the paths backed up and left out the text of its SEL-SOURCE and
 * DESEL-SOURCE children, the filters its FILTER children. Setters change the element, so the
 * profile saved afterwards holds the change. Where callers use several names for one setting, the
 * others read it through the first.
 */
public class BackupSet
{
	private static final String SELECTED = "SEL-SOURCE";
	private static final String DESELECTED = "DESEL-SOURCE";
	private static final String FILTER = "FILTER";

	private final Element element;

	public BackupSet(Element element)
	{
		this.element = element;
	}

	public Element getElement()
	{
		return element;
	}

	/**
	 * A copy of the set on a copy of its element, so edits to the copy leave the set as it was.
	 */
	public Object clone()
	{
		return new BackupSet((Element) element.cloneNode(true));
	}

	// identity

	public String getId()
	{
		return get("ID");
	}

	public String getID()
	{
		return getId();
	}

	public String getName()
	{
		return get("NAME");
	}

	public String getDisplayName()
	{
		return getName();
	}

	public String getLabel()
	{
		return getName();
	}

	public String getDescription()
	{
		return get("DESCRIPTION");
	}

	public String getType()
	{
		return get("TYPE");
	}

	public String getBackupSetType()
	{
		return getType();
	}

	public String getBackupType()
	{
		return getType();
	}

	/** Whether the file store matches moved files at the end of the scan: file backup sets only. */
	public boolean requiresFileStore()
	{
		return "FILE".equals(getBackupType());
	}

	public String getTypeName()
	{
		return getType();
	}

	public String getVirtualizationType()
	{
		return get("VIRTUALIZATION_TYPE");
	}

	public String getAppVersion()
	{
		return get("APP_VERSION");
	}

	public String getApplicationVersion()
	{
		return getAppVersion();
	}

	public String getVersionString()
	{
		return getAppVersion();
	}

	public void setVersionString(String value)
	{
		set("APP_VERSION", value);
	}

	public String getBackupSetVersion()
	{
		return getAppVersion();
	}

	public String getTypeVersion()
	{
		return getAppVersion();
	}

	public String getExchangeVersion()
	{
		return getAppVersion();
	}

	/** The version of the set's application, as a restore set's entry carries it. */
	public String getSettings()
	{
		return getAppVersion();
	}

	public String getVmAppVersion()
	{
		return getAppVersion();
	}

	public String getProductId()
	{
		return get("PRODUCT_ID");
	}

	public String getOwnerName()
	{
		return get("OWNER");
	}

	public String getStatus()
	{
		return get("STATUS");
	}

	public String getEndStatus()
	{
		return get("END_STATUS");
	}

	public String getLastBackupInfo()
	{
		return get("LAST_BACKUP_INFO");
	}

	public long getLastBackupTime()
	{
		return number("LAST_BACKUP_TIME");
	}

	public void setLastBackupTime(long value)
	{
		set("LAST_BACKUP_TIME", Long.toString(value));
	}

	public long getStartTime()
	{
		return number("START_TIME");
	}

	public long getTimestamp()
	{
		return number("LAST_BACKUP_TIME");
	}

	// folders

	/**
	 * The set's temporary folder (TEMP_DIR); a set that names none works in the user home's.
	 */
	public String getTempPath()
	{
		String dir = get("TEMP_DIR");
		return "".equals(dir) && BackupContext.getCurrent() != null ? BackupContext.getCurrent().getDefaultTempDir().getPath() : dir;
	}

	public String getTempDirectory()
	{
		return getTempPath();
	}

	public File getTempDir()
	{
		return new File(getTempPath());
	}

	/**
	 * The folder the set's jobs work in: its temporary folder (TEMP_DIR, which the settings write).
	 */
	public String getWorkingDir()
	{
		return getTempPath();
	}

	public String getWorkDir()
	{
		return getWorkingDir();
	}

	public File getWorkingDirectory()
	{
		return new File(getWorkingDir());
	}

	/** The folder a database set spools into: BASE_DIR, else the set's temporary folder. */
	public String getBaseDir()
	{
		return get("BASE_DIR").isEmpty() ? getTempPath() : get("BASE_DIR");
	}

	public String getBaseDirectory()
	{
		return getBaseDir();
	}

	/** The folder under the base folder that holds a database set's spooled files: the set's name. */
	public String getDirectoryName()
	{
		return getName();
	}

	public String getBinDir()
	{
		return get("BIN_DIR");
	}

	/** BACKUP_DIR, else the set's temporary folder (see getBaseDir). */
	public String getBackupDir()
	{
		return get("BACKUP_DIR").isEmpty() ? getTempPath() : get("BACKUP_DIR");
	}

	public String getDirectory()
	{
		return getBackupDir();
	}

	public String getDataPath()
	{
		return get("DATA_DIR");
	}

	public String getDestinationPath()
	{
		return get("DESTINATION");
	}

	public String getDestinationRoot()
	{
		return getDestinationPath();
	}

	public File getDestinationDir()
	{
		return new File(getDestinationPath());
	}

	/**
	 * The file in the destination folder that a Lotus Domino job opens to every user (chmod 666)
	 * after the folder itself, so the Domino server can write its spooled files there.
	 */
	public File getChmodTestFile()
	{
		return new File(getDestinationDir(), "chmod.tst");
	}

	/** The folder of the set's job folders, where a job's status files are written. */
	public File getJobDirectory()
	{
		return getDestinationDir();
	}

	public String getLocalPath()
	{
		return get("LOCAL_COPY_PATH");
	}

	public String getLocalCopyPath()
	{
		return getLocalPath();
	}

	/** Whether a local copy is kept (LOCAL_COPY), and whether only there (LOCAL_COPY_ONLY). */
	public LocalCopySetting getLocalCopySetting()
	{
		return new LocalCopySetting(flag("LOCAL_COPY"), flag("LOCAL_COPY_ONLY"));
	}

	/**
	 * The seed load writes the backup to the given folder, as a local copy is written to the
	 * local copy folder.
	 */
	public static String getSeedLoadPath(BackupContext context, String path)
	{
		return new File(path).getAbsolutePath();
	}

	/**
	 * The folder of the running sets' ipc files, where a job of the set marks itself running (see
	 * BackupContext.isBackupRunning).
	 */
	public File getDataFile()
	{
		return BackupContext.getCurrent().getIpcRoot();
	}

	public String getSpoolDir()
	{
		return get("SPOOL_DIR");
	}

	public String getLockFolderPath()
	{
		return get("LOCK_DIR");
	}

	public String getSelectedFolder()
	{
		return get("SELECTED_FOLDER");
	}

	public String getCleanUpTarget()
	{
		return get("CLEANUP_TARGET");
	}

	public String getShadowProtectPath()
	{
		return get("SHADOW_PROTECT_PATH");
	}

	public void setShadowProtectPath(String value)
	{
		set("SHADOW_PROTECT_PATH", value);
	}

	public String getNotesIniPath()
	{
		return get("NOTES_INI");
	}

	public String getNotesIni()
	{
		return getNotesIniPath();
	}

	public void setNotesIniPath(String value)
	{
		set("NOTES_INI", value);
	}

	public String getIpcName()
	{
		return get("IPC_NAME");
	}

	/** The folder of this set's running and stop files: IPC_NAME under the IPC root. */
	public File getIpcFile()
	{
		return new File(getDataFile(), getIpcName());
	}

	/** Whether the set keeps a journal of its jobs (JOURNAL). */
	public JournalSettings getJournalSettings()
	{
		return new JournalSettings(flag("JOURNAL"));
	}

	/** The key a job decrypts with, from the key the user gave; it is taken as given. */
	public static String decryptKey(BackupContext context, String key)
	{
		return key;
	}

	// database, server and logon settings

	public String getHost()
	{
		return get("HOST");
	}

	public String getPort()
	{
		return get("PORT");
	}

	public String getSshPort()
	{
		return get("SSH_PORT");
	}

	public String getUser()
	{
		return get("USER");
	}

	public String getPassword()
	{
		return get("PASSWORD");
	}

	public String getDbHost()
	{
		return getHost();
	}

	public String getOracleHost()
	{
		return getHost();
	}

	public String getDbPort()
	{
		return getPort();
	}

	public String getOraclePort()
	{
		return getPort();
	}

	public String getDbUser()
	{
		return getUser();
	}

	public String getDbUsername()
	{
		return getUser();
	}

	public String getDbUserName()
	{
		return getUser();
	}

	public String getDbPassword()
	{
		return getPassword();
	}

	public String getServiceName()
	{
		return get("SERVICE_NAME");
	}

	public String getDbServiceName()
	{
		return getServiceName();
	}

	public String getDbInfo()
	{
		return get("DB_INFO");
	}

	public String getDriver()
	{
		return get("DRIVER");
	}

	public int getOpenTimeout()
	{
		return (int) number("OPEN_TIMEOUT");
	}

	public String getServerName()
	{
		return get("SERVER_NAME");
	}

	public void setServerName(String value)
	{
		set("SERVER_NAME", value);
	}

	public String getServerInstance()
	{
		return get("SERVER_INSTANCE");
	}

	public void setServerInstance(String value)
	{
		set("SERVER_INSTANCE", value);
	}

	public String getSqlInstance()
	{
		return getServerInstance();
	}

	public String getLoginId()
	{
		return get("LOGIN_ID");
	}

	public void setLoginId(String value)
	{
		set("LOGIN_ID", value);
	}

	public String getLogin()
	{
		return getLoginId();
	}

	public String getLoginUser()
	{
		return getLoginId();
	}

	public String getLoginPassword()
	{
		return get("LOGIN_PASSWORD");
	}

	public void setLoginPassword(String value)
	{
		set("LOGIN_PASSWORD", value);
	}

	public String getDomain()
	{
		return get("DOMAIN");
	}

	public String getAuthUser()
	{
		return get("AUTH_USER");
	}

	public String getAuthDomain()
	{
		return get("AUTH_DOMAIN");
	}

	public String getAuthPassword()
	{
		return get("AUTH_PASSWORD");
	}

	public String getLanLoginName()
	{
		return get("LAN_USER");
	}

	public String getLanPassword()
	{
		return get("LAN_PASSWORD");
	}

	public String getLanDomain()
	{
		return get("LAN_DOMAIN");
	}

	public String getVmHost()
	{
		return get("VM_HOST");
	}

	public String getVmPort()
	{
		return get("VM_PORT");
	}

	public String getVmUser()
	{
		return get("VM_USER");
	}

	public String getVmPassword()
	{
		return get("VM_PASSWORD");
	}

	public String getVmOption()
	{
		return get("VM_OPTION");
	}

	public String getVmHostOptions()
	{
		return getVmOption();
	}

	public String getEncryptionKey()
	{
		return get("ENCRYPT_KEY");
	}

	public String getEncryptedKey()
	{
		return getEncryptionKey();
	}

	/**
	 * The set's encryption key and delta flag as a BackupSetting; the rest stays default. The
	 * cipher and its key are the ones config.sys keeps for the set ("BSET-" and its ID), if any.
	 */
	public BackupSetting getSetting()
	{
		BackupSetting setting = BackupSetting.getDefault();
		setting.setName(getName());
		setting.setEncryptKey(getEncryptionKey() == null ? "" : getEncryptionKey());
		setting.setDeltaEnabled(isDeltaEnabled());
		CryptoSettings cipher = BackupContext.getCurrent() == null ? null : BackupContext.getCurrent().getConfigStore().getBackupSet(getId());
		if (cipher != null)
		{
			setting.setCipherSettings(cipher);
			setting.setEncryptKey(cipher.getPassword());
		}
		return setting;
	}

	// backup options

	public boolean isCompressEnabled()
	{
		return flag("COMPRESS");
	}

	public boolean isUploadCompressed()
	{
		return isCompressEnabled();
	}

	public boolean isLocalCopyCompressed()
	{
		return flag("LOCAL_COPY_COMPRESS");
	}

	/**
	 * The local copy's settings, with the retention of its jobs: whether it applies
	 * (LOCAL_COPY_OVERWRITE), its unit, DAYS or JOBS (LOCAL_COPY_RETENTION_TYPE), and how many
	 * (LOCAL_COPY_RETENTION_VALUE).
	 */
	public ExtraLocalBackup getExtraLocalBackup()
	{
		return new ExtraLocalBackup(BackupContext.getCurrent(), getLocalCopySetting().isEnabled(), true, getLocalPath(), false,
			isLocalCopyCompressed(), flag("LOCAL_COPY_OVERWRITE"), get("LOCAL_COPY_RETENTION_TYPE"), (int) number("LOCAL_COPY_RETENTION_VALUE"));
	}

	public boolean isDeltaEnabled()
	{
		return flag("DELTA");
	}

	public boolean isDeltaFlag()
	{
		return isDeltaEnabled();
	}

	public boolean isDeltaCheckEnabled()
	{
		return isDeltaEnabled();
	}

	public boolean isInFileDeltaEnabled()
	{
		return isDeltaEnabled();
	}

	public boolean isDeltaMergeEnabled()
	{
		return flag("DELTA_MERGE");
	}

	public MergeSetting getMergeSetting()
	{
		return new MergeSetting(get("MERGE_SETTING"));
	}

	/** "I" when the set names none, as the settings page's default. */
	public String getDeltaMode()
	{
		return get("DELTA_MODE").length() == 0 ? "I" : get("DELTA_MODE");
	}

	public int getDeltaSetting()
	{
		return getInFileDeltaBlockSize();
	}

	/** 100 when the set names none, as the profile's default. */
	public int getMaxDeltaCount()
	{
		return get("MAX_DELTA_COUNT").length() == 0 ? 100 : (int) number("MAX_DELTA_COUNT");
	}

	/** 50 when the set names none, as the profile's default. */
	public int getDeltaRatio()
	{
		return get("DELTA_RATIO").length() == 0 ? 50 : (int) number("DELTA_RATIO");
	}

	public int getMaxDeltaRatio()
	{
		return getDeltaRatio();
	}

	public long getDeltaThreshold()
	{
		return number("DELTA_THRESHOLD");
	}

	public boolean isSegmentEnabled()
	{
		return flag("SEGMENT");
	}

	public long getSegmentSize()
	{
		return number("SEGMENT_SIZE");
	}

	public long getMaxRequestSize()
	{
		return number("MAX_REQUEST_SIZE");
	}

	public boolean isShadowCopyEnabled()
	{
		return flag("SHADOW_COPY");
	}

	public boolean isSpecialPermissionEnabled()
	{
		return flag("FILE_PERMISSION");
	}

	public boolean isUpdatePermissionEnabled()
	{
		return isSpecialPermissionEnabled();
	}

	public boolean isFilePermissionEnabled()
	{
		return isSpecialPermissionEnabled();
	}

	public boolean isBackupPermission()
	{
		return isSpecialPermissionEnabled();
	}

	public boolean isDeleteTempFiles()
	{
		return flag("DELETE_TEMP_FILES");
	}

	public boolean isRemoveTempFiles()
	{
		return isDeleteTempFiles();
	}

	public boolean isRemoteBackupAll()
	{
		return flag("REMOTE_BACKUP_ALL");
	}

	public boolean isLocalBackupAll()
	{
		return flag("LOCAL_BACKUP_ALL");
	}

	public boolean isSystemStateIncluded()
	{
		return flag("SYSTEM_STATE");
	}

	public boolean isSystemStateSelected()
	{
		return isSystemStateIncluded();
	}

	public boolean isSpoolEnabled()
	{
		return flag("SPOOL");
	}

	public boolean isMergeRequired()
	{
		return flag("MERGE");
	}

	public boolean isRpcMode()
	{
		return flag("RPC_MODE");
	}

	public boolean isServerInitiated()
	{
		return flag("SERVER_INITIATED");
	}

	public boolean isReadOnly()
	{
		return flag("READ_ONLY");
	}

	public boolean isLocked()
	{
		return flag("LOCKED");
	}

	public boolean isDisabled()
	{
		return flag("DISABLED");
	}

	public boolean isBrowsable()
	{
		return flag("BROWSABLE");
	}

	public boolean isCuteFtpLogin()
	{
		return flag("CUTE_FTP_LOGIN");
	}

	// schedule, CDP, offline and logout backup

	/** Whether the set's scheduled backups run on this computer (see isRunOnThisComputer). */
	public boolean isScheduleRun()
	{
		return isRunOnThisComputer();
	}

	public boolean isEnabled()
	{
		return !isDisabled();
	}

	public boolean isRunnable()
	{
		return isEnabled();
	}

	public String getCurrentScheduleCode()
	{
		return get("SCHEDULE_CODE");
	}

	public boolean isContinuous()
	{
		return flag("CDP");
	}

	public boolean isCdpEnabled()
	{
		return isContinuous();
	}

	/** The minutes of a CDP job; 10 where the set names none, as the set's settings say. */
	public int getCdpInterval()
	{
		return get("CDP_INTERVAL").trim().length() == 0 ? 10 : (int) number("CDP_INTERVAL");
	}

	public long getMinUpdateMinutes()
	{
		return number("CDP_MIN_UPDATE_MINUTES");
	}

	public boolean isUploadOnIdle()
	{
		return flag("UPLOAD_ON_IDLE");
	}

	public boolean isUploadOnLogin()
	{
		return flag("UPLOAD_ON_LOGIN");
	}

	public boolean isUploadOnShutdown()
	{
		return flag("UPLOAD_ON_SHUTDOWN");
	}

	public boolean isOfflineBackup()
	{
		return flag("OFFLINE_BACKUP");
	}

	public boolean isEnableOfflineMode()
	{
		return isOfflineBackup();
	}

	public boolean isOffline()
	{
		return isOfflineBackup();
	}

	public int getOfflineIntervalDays()
	{
		return (int) number("OFFLINE_INTERVAL_DAYS");
	}

	public int getIntervalDays()
	{
		return getOfflineIntervalDays();
	}

	public long getOfflineIntervalHours()
	{
		return number("OFFLINE_INTERVAL_HOURS");
	}

	public long getIntervalHours()
	{
		return getOfflineIntervalHours();
	}

	public boolean isRunOnLogout()
	{
		return flag("LOGOUT_BACKUP");
	}

	public boolean isEnableLogoutMode()
	{
		return isRunOnLogout();
	}

	public boolean isLogout()
	{
		return isRunOnLogout();
	}

	public int getMultitaskCount()
	{
		return (int) number("MULTITASK_COUNT");
	}

	// folders kept under the working directory

	/** The folder of the set's own files, as set, else the default one. */
	public File getBackupSetDir()
	{
		String dir = get("BACKUP_SET_DIR");
		return dir.length() > 0 ? new File(dir) : getDefaultBackupSetDir();
	}

	/** The folder named after the set's ID in the working directory. */
	public File getDefaultBackupSetDir()
	{
		return new File(getWorkingDir(), getId());
	}

	public boolean isValidDir(File dir)
	{
		return dir != null && dir.isDirectory() && dir.canWrite();
	}

	/** The folder named after the set's ID in the temporary directory. */
	public File getCacheDir()
	{
		return new File(getTempDir(), getId());
	}

	// source selection

	public ArrayList getSelectedSources()
	{
		return texts(SELECTED);
	}

	public ArrayList getSourceList()
	{
		return getSelectedSources();
	}

	public ArrayList getSourcePaths()
	{
		return getSelectedSources();
	}

	public ArrayList getSelectedPaths()
	{
		return getSelectedSources();
	}

	public ArrayList getSelectedSourceList()
	{
		return getSelectedSources();
	}

	public ArrayList getSelections()
	{
		return getSelectedSources();
	}

	public ArrayList getSelectedFiles()
	{
		return getSelectedSources();
	}

	public ArrayList getSelectedEntries()
	{
		return getSelectedSources();
	}

	/** The selected paths that are not folders. */
	public ArrayList getFiles()
	{
		return sourcesOfKind(false);
	}

	/** The selected paths that are folders. */
	public ArrayList getDirectories()
	{
		return sourcesOfKind(true);
	}

	/** The applications the set backs up: the first elements of its selected paths, each once. */
	public ArrayList getInstalledProducts()
	{
		ArrayList l = new ArrayList();
		for (Iterator it = getSelectedSources().iterator(); it.hasNext();)
		{
			String p = trimSeparator((String) it.next());
			int i = p.indexOf(File.separatorChar);
			String product = i < 0 ? p : p.substring(0, i);
			if (!l.contains(product))
				l.add(product);
		}
		return l;
	}

	/** Whether the path is one of the selected paths that are not folders. */
	public boolean hasFile(String path)
	{
		return getFiles().contains(path);
	}

	/** Whether the path is one of the selected folders. */
	public boolean hasDirectory(String path)
	{
		return getDirectories().contains(path);
	}

	private ArrayList sourcesOfKind(boolean directory)
	{
		ArrayList l = new ArrayList();
		for (Iterator it = getSelectedSources().iterator(); it.hasNext();)
		{
			String path = (String) it.next();
			if (new File(path).isDirectory() == directory)
				l.add(path);
		}
		return l;
	}

	/** The selected paths without those below another selected one. */
	public ArrayList getSelectedFiles(boolean ignoreCase)
	{
		ArrayList l = getSelectedSources();
		filterSources(l, ignoreCase);
		return l;
	}

	/**
	 * Drops from the list each path that is below (or the same as) one before it or below one
	 * after it, so no file is backed up twice.
	 */
	public void filterSources(ArrayList paths, boolean ignoreCase)
	{
		for (int i = paths.size() - 1; i >= 0; i--)
		{
			String path = trimSeparator((String) paths.get(i));
			for (int j = 0; j < paths.size(); j++)
			{
				int d = j == i ? -1 : depth(path, trimSeparator((String) paths.get(j)), ignoreCase);
				if (d > 0 || (d == 0 && j < i))
				{
					paths.remove(i);
					break;
				}
			}
		}
	}

	/** The system state is backed up besides the selected paths. */
	public boolean hasExtraSource()
	{
		return isSystemStateIncluded();
	}

	public ArrayList getIncludedFiles()
	{
		return getSelectedSources();
	}

	public ArrayList getIncludedSources()
	{
		return getSelectedSources();
	}

	public ArrayList getBackupSources()
	{
		return getSelectedSources();
	}

	public void setIncludedSources(ArrayList paths)
	{
		setTexts(SELECTED, paths);
	}

	public ArrayList getDeselectedSources()
	{
		return texts(DESELECTED);
	}

	public ArrayList getDeselectedSourceList()
	{
		return getDeselectedSources();
	}

	public ArrayList getExcludedSources()
	{
		return getDeselectedSources();
	}

	public ArrayList getExclusions()
	{
		return getDeselectedSources();
	}

	public ArrayList getExcludedFiles()
	{
		return getDeselectedSources();
	}

	public void setExcludedSources(ArrayList paths)
	{
		setTexts(DESELECTED, paths);
	}

	/** Whether the set may upload to the server (BSET_UPLOAD_PERMISSION); yes when not given. */
	public boolean isUploadEnabled()
	{
		String permission = get("BSET_UPLOAD_PERMISSION");
		return permission.length() == 0 || "Y".equals(permission);
	}

	/**
	 * The mailboxes of a mailbox (MAPI) set that are selected or partly selected, as the Exchange
	 * server lists them; empty for other sets. The server's messages go to event.
	 */
	public ArrayList getNodes(com.ixdaria.afc.event.BackupSetEvent event)
	{
		ArrayList users = new ArrayList();
		if (!"Microsoft Exchange Mail (MAPI)".equals(getType()))
			return users;
		for (Iterator it = MapiBackupManagerFactory.createManager(event).getAllUsers().iterator(); it.hasNext();)
		{
			com.ixdaria.afc.microsoft.MAPINodes.MAPINode node = (com.ixdaria.afc.microsoft.MAPINodes.MAPINode) it.next();
			if (isSelected(node.getPath()) || isPartiallySelected(node.getPath()))
				users.add(node);
		}
		return users;
	}

	public boolean isAllSelected()
	{
		return flag("ALL_SELECTED");
	}

	public boolean hasSelection()
	{
		return !getSelectedSources().isEmpty();
	}

	public boolean isBackupSourceEmpty()
	{
		return !hasSelection();
	}

	/** Nothing chosen either way. */
	public boolean hasNoSelection()
	{
		return !hasSelection() && getDeselectedSources().isEmpty();
	}

	public ArrayList getPreCommandList()
	{
		return commands("PRE-COMMAND");
	}

	public ArrayList getPostCommandList()
	{
		return commands("POST-COMMAND");
	}

	/**
	 * The commands of that tag: an element's text is the command line, its NAME and WORKING_DIR
	 * attributes the command's name and directory.
	 */
	private ArrayList commands(String tag)
	{
		ArrayList l = new ArrayList();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && tag.equals(n.getNodeName()))
			{
				Element e = (Element) n;
				l.add(new CommandItem(e.getAttribute("NAME"), e.getTextContent(), e.getAttribute("WORKING_DIR")));
			}
		}
		return l;
	}

	/**
	 * Whether the path is backed up: a filter covering it decides first (the deepest one); else the
	 * nearest of the path and its parents that is selected or deselected; else not.
	 */
	public boolean isSelected(String path)
	{
		return isSelected(path, getSelectedSources(), getDeselectedSources(), getFilters(), PlatformFlags.caseInsensitive);
	}

	/**
	 * Whether the backup walks a path it comes to on its own, as a followed link's target: a filter
	 * covering it decides first; else it is walked unless a deselected path is nearer than any
	 * selected one.
	 */
	public boolean isSelected(String path, boolean ignoreCase)
	{
		path = trimSeparator(path);
		int status = FileFilter.getCombinedStatus(getFilters(), new File(path));
		if (status == 0 || status == 1)
			return status == 1;
		int deselected = nearest(path, getDeselectedSources(), ignoreCase);
		return deselected == Integer.MAX_VALUE || nearest(path, getSelectedSources(), ignoreCase) < deselected;
	}

	public boolean isSelected(String path, Collection selected, Collection deselected, ArrayList filters, boolean ignoreCase)
	{
		path = trimSeparator(path);
		int status = FileFilter.getCombinedStatus(filters, new File(path));
		// 1: a filter includes the path, 0: one excludes it
		if (status == 0 || status == 1)
			return status == 1;
		return nearest(path, selected, ignoreCase) < nearest(path, deselected, ignoreCase);
	}

	public boolean isPathSelected(String path)
	{
		return isSelected(path);
	}

	public boolean isSelectedPath(String path)
	{
		return isSelected(path);
	}

	public boolean isCdpSelected(String path)
	{
		return isSelected(path);
	}

	public boolean isSelectedFile(File file)
	{
		return isSelected(file.getPath());
	}

	public boolean isFileSelected(File file)
	{
		return isSelectedFile(file);
	}

	public boolean isParentSelected(String path)
	{
		String parent = FileOps.getParent(trimSeparator(path));
		return parent != null && isSelected(parent);
	}

	/** Whether a path below this one is selected or deselected. */
	public boolean isPartiallySelected(String path)
	{
		path = trimSeparator(path);
		ArrayList all = getSelectedSources();
		all.addAll(getDeselectedSources());
		for (Iterator it = all.iterator(); it.hasNext();)
		{
			String p = trimSeparator((String) it.next());
			if (p.length() > path.length() && depth(p, path, PlatformFlags.caseInsensitive) > 0)
				return true;
		}
		return false;
	}

	/** Whether a selected path below this one is backed up. */
	public boolean isSubSelected(String path, Collection selected, Collection deselected, ArrayList filters, boolean ignoreCase)
	{
		path = trimSeparator(path);
		for (Iterator it = selected.iterator(); it.hasNext();)
		{
			String p = trimSeparator((String) it.next());
			if (p.length() > path.length() && depth(p, path, ignoreCase) > 0
					&& isSelected(p, selected, deselected, filters, ignoreCase))
				return true;
		}
		return false;
	}

	public boolean isIncludedPath(String path)
	{
		return isPartiallySelected(path);
	}

	/** Whether the path is a selected path, or lies above or below one. */
	public boolean isIncludeRelated(String path)
	{
		return isRelated(trimSeparator(path), getSelectedSources());
	}

	/** Whether the path is a deselected path, or lies above or below one. */
	public boolean isExcludeRelated(String path)
	{
		return isRelated(trimSeparator(path), getDeselectedSources());
	}

	private static boolean isRelated(String path, ArrayList paths)
	{
		for (Iterator it = paths.iterator(); it.hasNext();)
		{
			String p = trimSeparator((String) it.next());
			if (depth(p, path, PlatformFlags.caseInsensitive) >= 0 || depth(path, p, PlatformFlags.caseInsensitive) >= 0)
				return true;
		}
		return false;
	}

	/** A backed-up path, or one a backed-up path lies below: the local tree reports their errors. */
	public boolean isSourcePath(String path)
	{
		return isSelected(path);
	}

	public boolean isSourceParentPath(String path)
	{
		return isPartiallySelected(path);
	}

	/** Whether the path is one of the roots or below one. */
	public boolean isUnderRoots(String path, ArrayList roots)
	{
		return nearest(trimSeparator(path), roots, PlatformFlags.caseInsensitive) < Integer.MAX_VALUE;
	}

	// filters

	/** The filters as first read, with those the backup adds for a followed link's target. */
	private ArrayList filters;

	public ArrayList getFilters()
	{
		if (filters != null)
			return filters;
		filters = new ArrayList();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (!(n instanceof Element) || !FILTER.equals(n.getNodeName()))
				continue;
			filters.add(toFilter((Element) n));
		}
		return filters;
	}

	/**
	 * The filter a FILTER element (or another element of its form, e.g. a CDP_FILTER) describes.
	 */
	public static FileFilter toFilter(Element e)
	{
		return new FileFilter(e.getAttribute("ID"), e.getAttribute("NAME"), e.getAttribute("PATH"),
			e.getAttribute("MATCH_MODE"), isYes(e.getAttribute("EXCLUDE")), isYes(e.getAttribute("MATCH_SUBTREE")),
			isYes(e.getAttribute("MATCH_DIRS")), isYes(e.getAttribute("MATCH_FILES")), texts(e, "PATTERN"));
	}

	/**
	 * Writes the filter into the element, in place of what it held.
	 */
	public static void writeFilter(FileFilter f, Element e)
	{
		e.setAttribute("ID", f.getId());
		e.setAttribute("NAME", f.getName());
		e.setAttribute("PATH", f.getPath());
		e.setAttribute("MATCH_MODE", f.getMatchMode());
		e.setAttribute("EXCLUDE", yes(f.getExclude()));
		e.setAttribute("MATCH_SUBTREE", yes(f.getMatchSubtree()));
		e.setAttribute("MATCH_DIRS", yes(f.getMatchDirectories()));
		e.setAttribute("MATCH_FILES", yes(f.getMatchFiles()));
		removeChildren(e, "PATTERN");
		appendTexts(e, "PATTERN", f.getPatterns());
	}

	public ArrayList getFilterList()
	{
		return getFilters();
	}

	/** Whether the backup follows links to their targets (WIN_FOLLOW_LINK on Windows, else FOLLOW_LINK). */
	public boolean getFilterOptions()
	{
		return flag(PlatformFlags.isWindows ? "WIN_FOLLOW_LINK" : "FOLLOW_LINK");
	}

	/** The filters that include paths. */
	public ArrayList getIncludeFilters()
	{
		ArrayList l = new ArrayList();
		for (Iterator it = getFilters().iterator(); it.hasNext();)
		{
			FileFilter f = (FileFilter) it.next();
			if (f.isIncludeFilter())
				l.add(f);
		}
		return l;
	}

	/**
	 * Whether the path is backed up when roots are the selected paths: a filter of either list
	 * covering it decides first (the deepest one); else whether a root is nearer above it than any
	 * deselected path.
	 */
	public boolean addFilteredFiles(String path, ArrayList roots, ArrayList include, ArrayList exclude)
	{
		return isSelected(path, roots, getDeselectedSources(), filters(include, exclude), PlatformFlags.caseInsensitive);
	}

	/**
	 * Whether the backup walks the path: it is backed up as addFilteredFiles says, or a root below
	 * it is (its folders lead down to that root).
	 */
	public boolean addFilteredChildren(String path, ArrayList roots, ArrayList include, ArrayList exclude, boolean ignoreCase)
	{
		ArrayList filters = filters(include, exclude);
		return isSelected(path, roots, getDeselectedSources(), filters, ignoreCase) || isSubSelected(path, roots, getDeselectedSources(), filters, ignoreCase);
	}

	private static ArrayList filters(ArrayList include, ArrayList exclude)
	{
		ArrayList filters = new ArrayList(include);
		for (Iterator it = exclude.iterator(); it.hasNext();)
		{
			Object f = it.next();
			if (!filters.contains(f))
				filters.add(f);
		}
		return filters;
	}

	/**
	 * Whether the path is one of the roots or below one; exclusionLevel[0] receives the path's
	 * exclusion level by the set's filters.
	 */
	public boolean addSelectedPaths(String path, ArrayList roots, String[] exclusionLevel, boolean ignoreCase)
	{
		exclusionLevel[0] = Integer.toString(getExclusionLevel(path, getFilters()));
		return nearest(trimSeparator(path), roots, ignoreCase) < Integer.MAX_VALUE;
	}

	/** 2 when a filter includes the path (the deepest covering one decides), 1 when one excludes it, else 0. */
	public int getExclusionLevel(String path, ArrayList filters)
	{
		int status = FileFilter.getCombinedStatus(filters, new File(trimSeparator(path)));
		return status == 1 ? 2 : status == 0 ? 1 : 0;
	}

	public void setFilters(ArrayList filters)
	{
		this.filters = null;
		removeChildren(element, FILTER);
		for (int i = 0; i < filters.size(); i++)
		{
			FileFilter f = (FileFilter) filters.get(i);
			Element e = element.getOwnerDocument().createElement(FILTER);
			writeFilter(f, e);
			element.appendChild(e);
		}
	}

	// the schedule, as the scheduler runs it

	/** The next run each schedule had at the scheduler's last look, by set ID and schedule ID. */
	private static final HashMap nextRuns = new HashMap();

	/** The computer the scheduled backups run on; empty for any. */
	public String getComputerName()
	{
		return get("SCHEDULE_HOST");
	}

	public boolean isRunOnThisComputer()
	{
		String host = getComputerName();
		return "".equals(host) || host.equalsIgnoreCase(SystemConstants.getComputerName());
	}

	/**
	 * Whether the server asked for a backup of the set now; the request is taken by the call.
	 */
	public boolean isInitiateBackupPending()
	{
		boolean pending = isServerInitiated();
		if (pending)
			set("SERVER_INITIATED", "N");
		return pending;
	}

	/** The folder of the set's notes.ini, the Lotus program folder. */
	public String getApplicationPath() throws IOException
	{
		String ini = getNotesIniPath();
		if ("".equals(ini))
			throw new IOException("No NOTES_INI in backup set " + getId());
		return new File(ini).getCanonicalFile().getParent();
	}

	/**
	 * The next run of each of the set's schedules (DAILY_SCHEDULE, WEEKLY_SCHEDULE,
	 * MONTH_SCHEDULE and CUSTOM_SCHEDULE children); null for a schedule without one.
	 */
	public ArrayList getScheduleEntries()
	{
		ArrayList entries = new ArrayList();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && n.getNodeName().endsWith("_SCHEDULE"))
				entries.add(nextRun((Element) n));
		}
		return entries;
	}

	/**
	 * The run that came due since the last call for this set: the earliest schedule whose next run,
	 * as the last call found it, is not later than now. Null when none did.
	 */
	public ScheduleEntry getTriggeredEntry()
	{
		long now = System.currentTimeMillis();
		ScheduleEntry due = null;
		synchronized (nextRuns)
		{
			int i = 0;
			for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (!(n instanceof Element) || !n.getNodeName().endsWith("_SCHEDULE"))
					continue;
				Element s = (Element) n;
				String key = getId() + "/" + n.getNodeName() + "/" + s.getAttribute("ID") + "/" + i++;
				ScheduleEntry last = (ScheduleEntry) nextRuns.put(key, nextRun(s));
				if (last != null && last.time <= now && (due == null || last.time < due.time))
					due = last;
			}
		}
		return due;
	}

	/**
	 * Works out the next run of one schedule element of a backup set.
	 */
	public interface ScheduleReader
	{
		public ScheduleEntry nextRun(Element schedule);
	}

	private static ScheduleReader scheduleReader;

	/**
	 * Set by the scheduler before it asks the sets for their runs; without it a set has none.
	 */
	public static void setScheduleReader(ScheduleReader reader)
	{
		scheduleReader = reader;
	}

	private static ScheduleEntry nextRun(Element s)
	{
		return scheduleReader == null ? null : scheduleReader.nextRun(s);
	}

	// reading and writing the element

	private String get(String name)
	{
		return element.getAttribute(name);
	}

	private void set(String name, String value)
	{
		element.setAttribute(name, value == null ? "" : value);
	}

	private boolean flag(String name)
	{
		return isYes(get(name));
	}

	private long number(String name)
	{
		String v = get(name).trim();
		try
		{
			return v.length() == 0 ? 0L : Long.parseLong(v);
		}
		catch (NumberFormatException e)
		{
			return 0L;
		}
	}

	private ArrayList texts(String tag)
	{
		return texts(element, tag);
	}

	private void setTexts(String tag, Collection values)
	{
		removeChildren(element, tag);
		appendTexts(element, tag, values);
	}

	private static ArrayList texts(Element parent, String tag)
	{
		ArrayList l = new ArrayList();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && tag.equals(n.getNodeName()))
				l.add(n.getTextContent());
		}
		return l;
	}

	private static void appendTexts(Element parent, String tag, Collection values)
	{
		for (Iterator it = values.iterator(); it.hasNext();)
		{
			Element e = parent.getOwnerDocument().createElement(tag);
			e.setTextContent((String) it.next());
			parent.appendChild(e);
		}
	}

	private static void removeChildren(Element parent, String tag)
	{
		for (Node n = parent.getFirstChild(); n != null;)
		{
			Node next = n.getNextSibling();
			if (n instanceof Element && tag.equals(n.getNodeName()))
				parent.removeChild(n);
			n = next;
		}
	}

	/** "Y" or "true" in any case. */
	private static boolean isYes(String v)
	{
		return "Y".equalsIgnoreCase(v) || "true".equalsIgnoreCase(v);
	}

	private static String yes(boolean b)
	{
		return b ? "Y" : "N";
	}

	// path matching

	/** A path without its last separator, unless it is a root ("C:\", "\\", "/"). */
	private static String trimSeparator(String path)
	{
		if (path.endsWith(":\\") || path.equals("\\\\") || path.equals("/"))
			return path;
		if (path.endsWith("\\") || path.endsWith("/"))
			return path.substring(0, path.length() - 1);
		return path;
	}

	// upload streams

	/** The set's encryption and compression setting, as its files' crypto code carries it. */
	public BackupSetting getEncryption()
	{
		return getSetting();
	}

	/**
	 * The file's data as the set stores it (compressed and encrypted by its setting), counting the
	 * bytes read. Compression follows the set's setting.
	 */
	public ByteCounter openUploadStream(String path, long size, boolean compress, boolean localCopy, VmHost options)
		throws IOException, InterruptedException
	{
		return wrapUploadStream(openInputStream(path, false, options), size, null, 0, compress);
	}

	/**
	 * As openUploadStream, and writes the checksums of each block of blockLength plain bytes to out,
	 * from which the next backup makes the file's in-file delta.
	 */
	public ByteCounter openUploadStreamWithChecksum(String path, long size, java.io.DataOutputStream out, int blockLength,
		boolean compress, boolean localCopy, VmHost options) throws IOException, InterruptedException
	{
		return wrapUploadStream(openInputStream(path, false, options), size, out, blockLength, compress);
	}

	/**
	 * The stream's data as the set stores it; with an out, the checksums of each block of
	 * blockLength plain bytes are written to it.
	 */
	public ByteCounter wrapUploadStream(java.io.InputStream in, long size, java.io.DataOutputStream out, int blockLength, boolean compress)
		throws IOException, InterruptedException
	{
		if (out != null)
		{
			in = new ChecksummingInputStream(in, out, blockLength);
		}
		return new ChecksummedBlockReader(in, getSetting(), size);
	}

	/** The file's plain data; a link is read as the file it points to. */
	public java.io.InputStream openInputStream(String path, boolean isLink, VmHost options) throws IOException
	{
		return new java.io.FileInputStream(path);
	}

	/** Where the block checksums of the named file are kept between backups. */
	public File getChecksumFile(String name, boolean localCopy)
	{
		return new File(getCacheDir(), (localCopy ? "local" : "remote") + File.separator + name + ".chk");
	}

	public File getRefFile(String name, boolean localCopy)
	{
		return getChecksumFile(name, localCopy);
	}

	/** Where the in-file delta of the named file is made before it is sent. */
	public File getDeltaFile(String name, boolean localCopy)
	{
		return new File(getCacheDir(), (localCopy ? "local" : "remote") + File.separator + name + ".delta");
	}

	/** How many levels above the path the nearest of the paths is; MAX_VALUE when none is. */
	private static int nearest(String path, Collection paths, boolean ignoreCase)
	{
		int best = Integer.MAX_VALUE;
		for (Iterator it = paths.iterator(); it.hasNext();)
		{
			int d = depth(path, trimSeparator((String) it.next()), ignoreCase);
			if (d >= 0 && d < best)
				best = d;
		}
		return best;
	}

	/** How many levels ancestor is above path (0 when they are the same), or -1 when it is not above. */
	private static int depth(String path, String ancestor, boolean ignoreCase)
	{
		int d = 0;
		for (String p = path; p != null && p.length() > 0; d++)
		{
			if (ignoreCase ? p.equalsIgnoreCase(ancestor) : p.equals(ancestor))
				return d;
			String parent = FileOps.getParent(p);
			if (parent == null || parent.equals(p))
				break;
			p = parent;
		}
		return -1;
	}

	// selection changes of the source explorer

	/** Selects the path: entries at or below it go, and it is listed unless a parent already selects it. */
	public void selectPath(String path)
	{
		setSelection(path, true);
	}

	/** Deselects the path the same way. */
	public void deselectPath(String path)
	{
		setSelection(path, false);
	}

	public void toggleSelection(String path)
	{
		setSelection(path, !isSelected(path));
	}

	private void setSelection(String path, boolean selected)
	{
		path = trimSeparator(path);
		boolean ignoreCase = PlatformFlags.caseInsensitive;
		ArrayList sel = withoutPathsBelow(getSelectedSources(), path, ignoreCase);
		ArrayList desel = withoutPathsBelow(getDeselectedSources(), path, ignoreCase);
		// the state inherited from the parents, filters left aside
		if (isSelected(path, sel, desel, null, ignoreCase) != selected)
			(selected ? sel : desel).add(path);
		setTexts(SELECTED, sel);
		setTexts(DESELECTED, desel);
	}

	private static ArrayList withoutPathsBelow(ArrayList paths, String path, boolean ignoreCase)
	{
		for (Iterator it = paths.iterator(); it.hasNext();)
		{
			if (depth(trimSeparator((String) it.next()), path, ignoreCase) >= 0)
				it.remove();
		}
		return paths;
	}

	/** Whether a filter of the set decides the file: its selection is then the filter's, not the user's. */
	public boolean isAccessible(File file)
	{
		int status = FileFilter.getCombinedStatus(getFilters(), file);
		return status == 0 || status == 1;
	}

	public boolean isLibrary(String path)
	{
		return isSelectedPath(path);
	}

	public boolean isRemote(String path)
	{
		return isIncludedPath(path);
	}

	public void copyEntry(String path)
	{
		toggleSelection(path);
	}

	public void deleteEntry(String path)
	{
		deselectPath(path);
	}

	public void restoreEntry(String path)
	{
		selectPath(path);
	}

	// in-file delta settings, as the settings panel edits them

	public boolean isEditLocked()
	{
		return isReadOnly();
	}

	public void setSystemStateSelected(boolean selected)
	{
		set("SYSTEM_STATE", selected ? "Y" : "N");
	}

	public void setInFileDeltaEnabled(boolean enabled)
	{
		set("DELTA", enabled ? "Y" : "N");
	}

	public void setDeltaMergeEnabled(boolean enabled)
	{
		set("DELTA_MERGE", enabled ? "Y" : "N");
	}

	/** Files from this size up are uploaded in delta blocks. */
	public long getInFileDeltaMinSize()
	{
		return getDeltaThreshold();
	}

	public void setInFileDeltaMinSize(long size)
	{
		set("DELTA_THRESHOLD", Long.toString(size));
	}

	/** The block size in bytes; -1: chosen by the engine. */
	public int getInFileDeltaBlockSize()
	{
		return get("DELTA_BLOCK_SIZE").length() == 0 ? -1 : (int) number("DELTA_BLOCK_SIZE");
	}

	public void setInFileDeltaBlockSize(int size)
	{
		set("DELTA_BLOCK_SIZE", Integer.toString(size));
	}

	/** "I" incremental, "D" differential. */
	public String getInFileDeltaType()
	{
		return getDeltaMode();
	}

	public void setInFileDeltaType(String type)
	{
		set("DELTA_MODE", type);
	}

	public void setMaxDeltaCount(int count)
	{
		set("MAX_DELTA_COUNT", Integer.toString(count));
	}

	public void setDeltaRatio(int ratio)
	{
		set("DELTA_RATIO", Integer.toString(ratio));
	}
}
