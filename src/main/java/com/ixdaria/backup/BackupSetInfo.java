package com.ixdaria.backup;

import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.JobContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * One backup set of the user's profile as the desktop edits it: a BackupSet whose state is its
 * BACKUP_SET element (the settings its attributes, "Y"/"N" for a flag; the sources its SEL-SOURCE
 * and DESEL-SOURCE children), so the profile sent back to the server holds the changes; the
 * folders a job of the set works in are under the job context.
 */
public class BackupSetInfo extends BackupSet
{
	private JobContext jobContext;

	/** Whether the set was changed since it came from the server. */
	private boolean modified;

	/**
	 * A set read from its BACKUP_SET element; null gives an empty set.
	 */
	public BackupSetInfo(Element set)
	{
		super(set == null ? newElement() : set);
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
		this((Element) null);
		put("NAME", name);
		put("DATA_DIR", dataDir);
		put("ID", id);
		put("TYPE", type);
	}

	private static Element newElement()
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("BACKUP_SET");
		}
		catch (ParserConfigurationException e)
		{
			throw new IllegalStateException(e.getMessage());
		}
	}

	private String get(String name)
	{
		return getElement().getAttribute(name);
	}

	private void put(String name, String value)
	{
		getElement().setAttribute(name, value == null ? "" : value);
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

	/**
	 * A copy of the set on a copy of its element, so edits to the copy leave the set as it was.
	 */
	public Object clone()
	{
		BackupSetInfo copy = new BackupSetInfo(jobContext, (Element) getElement().cloneNode(true));
		copy.modified = modified;
		return copy;
	}

	public JobContext getJobContext()
	{
		return jobContext;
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
		put("ID", id);
		modified = true;
	}

	public void setName(String name)
	{
		put("NAME", name);
		modified = true;
	}

	/**
	 * The name of a job of the set started now: its start time, as the server names its jobs.
	 */
	public String getDefaultJobName()
	{
		return BackupTask.currentTimestamp();
	}

	public void setType(String type)
	{
		put("TYPE", type);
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

	public String getGroupId()
	{
		return get("GROUP_ID");
	}

	public String getResolverName()
	{
		return get("RESOLVER");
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
		put("WINDOWS_DOMAIN", domain);
		put("WINDOWS_USER", userName);
		put("WINDOWS_PASSWORD", password);
		modified = true;
	}

	// the schedules, as the schedule dialog edits them

	/**
	 * The set's schedules in the order the set holds them: a WEEKLY_SCHEDULE as a WeeklySchedule2
	 * kept in its element, any other schedule as its element. A schedule added to the list at an
	 * index becomes one of the set's schedules there.
	 */
	public ArrayList getScheduleList()
	{
		ArrayList list = new ScheduleList();
		for (Node n = getElement().getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && n.getNodeName().endsWith("_SCHEDULE"))
			{
				list.add("WEEKLY_SCHEDULE".equals(n.getNodeName()) ? new com.ixdaria.obc.WeeklySchedule2((Element) n) : n);
			}
		}
		return list;
	}

	/**
	 * The set's schedules become those of the list, in its order; a WeeklySchedule2 without an
	 * element gets a new WEEKLY_SCHEDULE.
	 */
	public void setScheduleList(ArrayList list)
	{
		Element set = getElement();
		for (Node n = set.getFirstChild(); n != null;)
		{
			Node next = n.getNextSibling();
			if (n instanceof Element && n.getNodeName().endsWith("_SCHEDULE"))
			{
				set.removeChild(n);
			}
			n = next;
		}
		for (int i = 0; i < list.size(); i++)
		{
			if (list.get(i) instanceof com.ixdaria.obc.WeeklySchedule2)
			{
				com.ixdaria.obc.WeeklySchedule2 schedule = (com.ixdaria.obc.WeeklySchedule2) list.get(i);
				if (schedule.getElement() == null)
				{
					schedule.bind(set.getOwnerDocument().createElement("WEEKLY_SCHEDULE"));
				}
				set.appendChild(schedule.getElement());
			}
			else
			{
				set.appendChild((Element) list.get(i));
			}
		}
		modified = true;
	}

	/**
	 * Whether the set's scheduled backups run on this computer (see isRunOnThisComputer).
	 */
	public boolean isScheduleEnabled()
	{
		return isRunOnThisComputer();
	}

	/**
	 * On, SCHEDULE_HOST names this computer; off, a set that would run here gets "?", no
	 * computer's name, while one named for another computer stays as it is.
	 */
	public void setScheduleEnabled(boolean enabled)
	{
		if (enabled)
		{
			put("SCHEDULE_HOST", SystemConstants.getComputerName());
		}
		else if (isRunOnThisComputer())
		{
			put("SCHEDULE_HOST", "?");
		}
		modified = true;
	}

	/**
	 * The list getScheduleList gives: an insertion is made in the set too.
	 */
	private class ScheduleList extends ArrayList
	{
		public void add(int index, Object schedule)
		{
			super.add(index, schedule);
			setScheduleList(this);
		}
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
	 * The encryption the set is made with: the cipher config.sys keeps for the set when there is
	 * one, else the set's own algorithm, mode and key length without a key.
	 */
	public EncryptionSetting getEncryptionSetting()
	{
		CryptoSettings cipher = getCipherStore() == null ? null : getCipherStore().getBackupSet(getId());
		if (cipher != null)
		{
			return new EncryptionSetting(cipher.getPassword(), cipher.getAlgorithm(), cipher.getMode(), cipher.getPadding(), cipher.getKeySize());
		}
		return new EncryptionSetting("", get("ALGORITHM"), get("MODE"), "PKCS7Padding", (int) getLong("KEY_LENGTH", 256));
	}

	/**
	 * No encryption, as the encryption editor starts.
	 */
	public EncryptionSetting getDefaultEncryptionSetting()
	{
		return EncryptionConfig.noEncryption();
	}

	/**
	 * Keeps the setting as getEncryptionSettings reads it, the key only as its hash; the cipher
	 * with its key goes to config.sys, where the set's jobs take it from (getSetting).
	 */
	public void setEncryptionSetting(EncryptionSetting setting) throws IOException
	{
		put("KEY_TYPE", setting.toEncryptionSettings().getKeyType());
		put("ALGORITHM", setting.getAlgorithm());
		put("MODE", setting.getMode());
		put("HASH_KEY", StringUtil.toHashKey(setting.getPassword()));
		put("KEY_LENGTH", Integer.toString(setting.getKeySize()));
		modified = true;
		ConfigurationFile config = getCipherStore();
		if (config != null)
		{
			config.setBackupSetConfig(getId(), setting);
			config.save();
		}
	}

	/**
	 * The config.sys the set's cipher is kept in: that of the desktop's job context for a set of
	 * the desktop (its saves write the whole file), else the engine's.
	 */
	private ConfigurationFile getCipherStore()
	{
		if (jobContext != null)
		{
			return jobContext.getConfigurationFile();
		}
		return BackupContext.getCurrent() == null ? null : BackupContext.getCurrent().getConfigStore();
	}

	public boolean isLocalBackup()
	{
		return isSet("LOCAL_BACKUP");
	}

	public boolean isCDPSupported()
	{
		return "FILE".equals(getType());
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

	public Collection getShadowCopySources(boolean windows)
	{
		return getSelectedSources();
	}

	public void clearBackupSources()
	{
		setIncludedSources(new ArrayList());
		setExcludedSources(new ArrayList());
		modified = true;
	}

	/**
	 * Makes the paths of the list, Strings or Files, the set's sources; on Windows a path is kept
	 * with back slashes.
	 */
	public void applySourcePaths(ArrayList paths, boolean windows)
	{
		ArrayList sources = new ArrayList();
		for (int i = 0; i < paths.size(); i++)
		{
			String path = paths.get(i).toString();
			sources.add(windows ? path.replace('/', '\\') : path);
		}
		setIncludedSources(sources);
		modified = true;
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
		ArrayList sources = getSelectedSources();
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

	public File getWorkingFile(String name, boolean create)
	{
		File file = new File(getCacheDir(), name);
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
	 * The set's temporary folder: TEMP_DIR of the profile, else the job context's temporary
	 * folder.
	 */
	public String getTempPath()
	{
		String dir = super.getTempPath();
		if ("".equals(dir) && jobContext != null)
		{
			dir = jobContext.getTempDir().getPath();
		}
		return dir;
	}

	/**
	 * Copies the set's settings and sources into target, which is returned; target keeps its
	 * own job context when this set has none.
	 */
	public BackupSetInfo copyTo(BackupSetInfo target)
	{
		Element to = target.getElement();
		NamedNodeMap attributes = to.getAttributes();
		while (attributes.getLength() > 0)
		{
			to.removeAttribute(attributes.item(0).getNodeName());
		}
		while (to.getFirstChild() != null)
		{
			to.removeChild(to.getFirstChild());
		}
		attributes = getElement().getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			to.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		for (Node n = getElement().getFirstChild(); n != null; n = n.getNextSibling())
		{
			to.appendChild(to.getOwnerDocument().importNode(n, true));
		}
		if (jobContext != null)
		{
			target.jobContext = jobContext;
		}
		target.modified = modified;
		return target;
	}
}
