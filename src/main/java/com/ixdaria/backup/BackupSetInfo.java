package com.ixdaria.backup;

import com.ixdaria.obc.core.JobContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One backup set of the user's profile: the attributes of its BACKUP_SET element (ID, NAME, TYPE
 * and the settings, "Y"/"N" for a flag), its SEL-SOURCE, DESEL-SOURCE, EXTRA-SOURCE and FILTER
 * children, and the folders a job of the set works in under the job context.
 */
public class BackupSetInfo
{
	private final Map attributes = new LinkedHashMap();

	private final ArrayList sources = new ArrayList();

	private final ArrayList deselected = new ArrayList();

	private final ArrayList extraSources = new ArrayList();

	private final ArrayList filters = new ArrayList();

	private JobContext jobContext;

	/** Whether the set was changed since it came from the server. */
	private boolean modified;

	/**
	 * A set read from its BACKUP_SET element; null gives an empty set.
	 */
	public BackupSetInfo(Element set)
	{
		if (set == null)
		{
			return;
		}
		for (int i = 0; i < set.getAttributes().getLength(); i++)
		{
			Node a = set.getAttributes().item(i);
			attributes.put(a.getNodeName(), a.getNodeValue());
		}
		for (Node n = set.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (!(n instanceof Element))
			{
				continue;
			}
			String name = n.getNodeName();
			String text = n.getTextContent().trim();
			if ("SEL-SOURCE".equals(name))
			{
				sources.add(text);
			}
			else if ("DESEL-SOURCE".equals(name))
			{
				deselected.add(text);
			}
			else if ("EXTRA-SOURCE".equals(name))
			{
				extraSources.add(text);
			}
			else if ("FILTER".equals(name))
			{
				filters.add(text);
			}
		}
	}

	public BackupSetInfo(JobContext jobContext, Element set)
	{
		this(set);
		this.jobContext = jobContext;
	}

	/**
	 * A set known only by name, data folder, id (its session and job) and type, as a restore opens
	 * it.
	 */
	public BackupSetInfo(String name, String dataDir, String id, String type)
	{
		attributes.put("NAME", name);
		attributes.put("DATA_DIR", dataDir);
		attributes.put("ID", id);
		attributes.put("TYPE", type);
	}

	private String get(String name)
	{
		Object value = attributes.get(name);
		return (value == null) ? "" : (String) value;
	}

	private boolean isSet(String name)
	{
		return "Y".equals(get(name));
	}

	private long getLong(String name, long defaultValue)
	{
		try
		{
			return Long.parseLong(get(name));
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public JobContext getJobContext()
	{
		return jobContext;
	}

	public String getId()
	{
		return get("ID");
	}

	public String getID()
	{
		return getId();
	}

	public String getBackupSetId()
	{
		return getId();
	}

	public String getSessionId()
	{
		return getId();
	}

	public String getJobId()
	{
		return getId();
	}

	public void setId(String id)
	{
		attributes.put("ID", id);
		modified = true;
	}

	public String getName()
	{
		return get("NAME");
	}

	public void setName(String name)
	{
		attributes.put("NAME", name);
		modified = true;
	}

	public String getDisplayName()
	{
		return getName();
	}

	public String getDefaultJobName()
	{
		return getName();
	}

	/**
	 * "FILE", "MSSQL", "VMware Virtualization" and so on, as the profile names it.
	 */
	public String getType()
	{
		return get("TYPE");
	}

	public void setType(String type)
	{
		attributes.put("TYPE", type);
		modified = true;
	}

	public String getAppType()
	{
		return getType();
	}

	public String getModuleType()
	{
		return getType();
	}

	public String getProductName()
	{
		return get("PRODUCT_NAME");
	}

	public String getVssType()
	{
		return get("VSS_TYPE");
	}

	public String getBackupType()
	{
		return get("BACKUP_TYPE");
	}

	public String getGroupId()
	{
		return get("GROUP_ID");
	}

	public String getResolverName()
	{
		return get("RESOLVER");
	}

	public String getComputerName()
	{
		return get("COMPUTER_NAME");
	}

	public String getInstance()
	{
		return get("INSTANCE");
	}

	public String getHostPort()
	{
		return get("HOST_PORT");
	}

	public String getUserName()
	{
		return get("USER_NAME");
	}

	public String getPassword()
	{
		return get("PASSWORD");
	}

	public String getOraHomePath()
	{
		return get("ORACLE_HOME");
	}

	public String getLotusDominoHomePath()
	{
		return get("LOTUS_HOME");
	}

	public String getLotusDir()
	{
		return getLotusDominoHomePath();
	}

	public String getRootDir()
	{
		return getLotusDominoHomePath();
	}

	public String getVMwareHostAddress()
	{
		return get("VMWARE_HOST");
	}

	public String getWindowsDomain()
	{
		return get("WINDOWS_DOMAIN");
	}

	public String getWindowsUserName()
	{
		return get("WINDOWS_USER");
	}

	public void setWindowsUser(String domain, String userName, String password)
	{
		attributes.put("WINDOWS_DOMAIN", domain);
		attributes.put("WINDOWS_USER", userName);
		attributes.put("WINDOWS_PASSWORD", password);
		modified = true;
	}

	public String getAccessDomain()
	{
		return getWindowsDomain();
	}

	public String getAccessUser()
	{
		return getWindowsUserName();
	}

	public String getAccessPassword()
	{
		return get("WINDOWS_PASSWORD");
	}

	public String getShadowProtectPath()
	{
		return get("SHADOWPROTECT_PATH");
	}

	public String getLocalCopyPath()
	{
		return get("LOCAL_COPY_PATH");
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	public EncryptionSettings getEncryptionSettings()
	{
		return new EncryptionSettings(get("KEY_TYPE"), get("ALGORITHM"), get("MODE"), get("HASH_KEY"), (int) getLong("KEY_LENGTH", 256));
	}

	/**
	 * A set is enabled unless ENABLED is "N".
	 */
	public boolean isEnabled()
	{
		return !"N".equals(get("ENABLED"));
	}

	public boolean isLocked()
	{
		return isSet("LOCKED");
	}

	public boolean isLocalBackup()
	{
		return isSet("LOCAL_BACKUP");
	}

	public boolean isCDPSupported()
	{
		return "FILE".equals(getType());
	}

	public boolean isShadowCopyEnabled()
	{
		return isSet("SHADOW_COPY");
	}

	public boolean isBlockLevelEnabled()
	{
		return !"N".equals(get("DELTA_BLOCK"));
	}

	public boolean isDeltaAllowed()
	{
		return isBlockLevelEnabled();
	}

	public boolean isDeltaMerge()
	{
		return isSet("DELTA_MERGE");
	}

	public boolean isDeltaMergeEnabled()
	{
		return isDeltaMerge();
	}

	public boolean isDirectoryMode()
	{
		return isSet("DIRECTORY_MODE");
	}

	public boolean isDefaultDirectoryMode()
	{
		return isDirectoryMode();
	}

	public boolean useAlternateRequest()
	{
		return isSet("ALTERNATE_REQUEST");
	}

	public boolean isUseForegroundDelay()
	{
		return isSet("USE_FOREGROUND_DELAY");
	}

	public long getForegroundDelay()
	{
		return getLong("FOREGROUND_DELAY", 0L);
	}

	public boolean isUseBackgroundDelay()
	{
		return isSet("USE_BACKGROUND_DELAY");
	}

	public long getBackgroundDelay()
	{
		return getLong("BACKGROUND_DELAY", 0L);
	}

	public boolean isUseTimer()
	{
		return isSet("USE_TIMER");
	}

	public int getTimerDelay()
	{
		return (int) getLong("TIMER_DELAY", 0L);
	}

	public int getJobIntervalMinutes()
	{
		return (int) getLong("CDP_INTERVAL", 10L);
	}

	public int getMinUpdateIntervalMinutes()
	{
		return (int) getLong("CDP_MIN_UPDATE_INTERVAL", 10L);
	}

	/**
	 * Files from this size up go in delta blocks; 0 when the profile does not say.
	 */
	public long getLargeFileSize()
	{
		return getLong("LARGE_FILE_SIZE", 0L);
	}

	/**
	 * -1: no limit.
	 */
	public int getMaxDeltaCount()
	{
		return (int) getLong("MAX_DELTA", -1L);
	}

	public void setLastBackupTime(long time)
	{
		attributes.put("LAST_BACKUP", Long.toString(time));
	}

	public ArrayList getBackupSources()
	{
		return sources;
	}

	public ArrayList getSourceList()
	{
		return new ArrayList(sources);
	}

	public ArrayList getSourcePaths()
	{
		return new ArrayList(sources);
	}

	public Collection getShadowCopySources(boolean windows)
	{
		return new ArrayList(sources);
	}

	public void clearBackupSources()
	{
		sources.clear();
		deselected.clear();
		modified = true;
	}

	/**
	 * Makes the paths of the list, Strings or Files, the set's sources; on Windows a path is kept
	 * with back slashes.
	 */
	public void applySourcePaths(ArrayList paths, boolean windows)
	{
		sources.clear();
		for (int i = 0; i < paths.size(); i++)
		{
			String path = paths.get(i).toString();
			sources.add(windows ? path.replace('/', '\\') : path);
		}
		modified = true;
	}

	public boolean hasExtraSource()
	{
		return !extraSources.isEmpty();
	}

	public ArrayList getFilterList()
	{
		return filters;
	}

	/**
	 * A path is selected when it is a source or lies under one, and neither it nor a folder above
	 * it is deselected.
	 */
	public boolean isSelected(String path)
	{
		return isUnderAny(path, sources) && !isUnderAny(path, deselected);
	}

	public boolean isSelected(String path, ArrayList extraPaths)
	{
		return isSelected(path) || isUnderAny(path, extraPaths);
	}

	public boolean isIncluded(String path)
	{
		return isSelected(path);
	}

	/**
	 * A folder is included when a source lies under it, so that walking down from it reaches the
	 * source.
	 */
	public boolean isDirIncluded(String dir)
	{
		for (int i = 0; i < sources.size(); i++)
		{
			if (isUnder((String) sources.get(i), dir))
			{
				return true;
			}
		}
		return false;
	}

	private static boolean isUnderAny(String path, ArrayList roots)
	{
		if (roots == null)
		{
			return false;
		}
		for (int i = 0; i < roots.size(); i++)
		{
			if (isUnder(path, roots.get(i).toString()))
			{
				return true;
			}
		}
		return false;
	}

	private static boolean isUnder(String path, String root)
	{
		if (path.equals(root))
		{
			return true;
		}
		String prefix = (root.endsWith("/") || root.endsWith("\\")) ? root : root + File.separator;
		return path.startsWith(prefix);
	}

	public boolean exists(File file)
	{
		return file.exists();
	}

	public boolean canAccess(File file)
	{
		return file.canRead() && file.canWrite();
	}

	/**
	 * The set's own temporary folder: TEMP_DIR of the profile, else the job context's temporary
	 * folder, with the set id under it.
	 */
	public String getTempDir()
	{
		String dir = get("TEMP_DIR");
		if ("".equals(dir) && jobContext != null)
		{
			dir = jobContext.getTempDir().getPath();
		}
		return new File(dir, getId()).getPath();
	}

	public File getWorkingDir()
	{
		return new File(getTempDir());
	}

	public File getWorkingFile(String name, boolean create)
	{
		File file = new File(getWorkingDir(), name);
		if (create)
		{
			file.getParentFile().mkdirs();
		}
		return file;
	}

	/**
	 * The data folder the set was opened with, else the set's folder in the user's home.
	 */
	public String getDataDir()
	{
		String dir = get("DATA_DIR");
		if ("".equals(dir) && jobContext != null)
		{
			dir = new File(jobContext.getDataDir(), getId()).getPath();
		}
		return dir;
	}

	public File getIpcDir()
	{
		return new File(jobContext.getIpcRoot(), getId());
	}

	public String getIpcKey()
	{
		return getId();
	}

	/**
	 * A backup of the set is running while its running file stands in its ipc folder.
	 */
	public boolean isInProgress()
	{
		return jobContext != null && new File(getIpcDir(), "running").exists();
	}

	/**
	 * Copies the set's settings and sources into target, which is returned; target keeps its
	 * own job context when this set has none.
	 */
	public BackupSetInfo copyTo(BackupSetInfo target)
	{
		target.attributes.clear();
		target.attributes.putAll(attributes);
		target.sources.clear();
		target.sources.addAll(sources);
		target.deselected.clear();
		target.deselected.addAll(deselected);
		target.extraSources.clear();
		target.extraSources.addAll(extraSources);
		target.filters.clear();
		target.filters.addAll(filters);
		if (jobContext != null)
		{
			target.jobContext = jobContext;
		}
		target.modified = modified;
		return target;
	}
}
