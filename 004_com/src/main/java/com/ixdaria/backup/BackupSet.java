/*
 * Holds one backup set's configuration (type, credentials, paths, schedules, filters, CDP and
 * offline settings) and answers the runtime's questions about it. The selectedPaths and
 * deselectedPaths lists, together with the source filters, form the selection model. isSelected
 * and isPartiallySelected read that model, and backupPath toggles one tree node by dispatching on
 * backupSetType to an apply…Selection method that edits both lists, sometimes after listing
 * children from a server. The openChunkSource family wraps a file, a stream or a tar of a
 * directory in a checksum stream, and encrypts it when the lazily loaded cipher settings yield a
 * cipher. Other helpers derive per-set locations from sessionId and build a static list of CDP
 * exclusion filters once on Windows.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.FilterRule;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.afc.microsoft.ExMessageNodes;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.microsoft.MSExchangeBackupEvent;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.microsoft.MSExchangeMessageBackupEvent;
import com.ixdaria.afc.microsoft.MSExchangeMessageBackupManager;
import com.ixdaria.afc.microsoft.SQLServerMgr;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.CustomSchedule;
import com.ixdaria.obc.DailySchedule;
import com.ixdaria.obc.MonthlySchedule;
import com.ixdaria.obc.WeeklySchedule;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class BackupSet implements ReadableUnit
{
	/**
	 * Shared by every BackupSet instance rather than held per set. It is filled by
	 * getExcludeFilters the first time that method finds it empty while windowsUtil is set. The
	 * capacity of 64 only presizes the list and does not limit it.
	 */
	private static ArrayList excludeFilters = new ArrayList(64);

	/**
	 * Unique id of the set. It keys the cipher-settings lookup in the config store and names the
	 * IPC directory and the delta directory, so changing it after use points the set at different
	 * locations.
	 */
	private String sessionId;

	private String name;

	private long bufferSize;

	/**
	 * Compared against "Y" exactly by isStatusYes and isRunnable, so any other value counts as
	 * inactive, including "y", "N" and null.
	 */
	private String status = "Y";

	/**
	 * Paths chosen for backup. A path counts as selected when its deepest matching entry here is
	 * not outranked by a strictly deeper entry in deselectedPaths (see isSelectedByRules). The
	 * getter strips null and empty entries in place.
	 */
	private ArrayList selectedPaths;

	/**
	 * Exclusions inside selected folders. An entry only takes effect where it is deeper than the
	 * deepest selected ancestor of the path being tested.
	 */
	private ArrayList deselectedPaths;

	private ArrayList dailySchedules;

	/**
	 * List of WeeklySchedule2 objects, which copyWeeklySchedules2 clones one by one. It is
	 * separate from the single weeklySchedule field that getDayOfWeekName reads.
	 */
	private ArrayList	weeklySchedules2;

	private ArrayList monthlySchedules;

	private ArrayList customSchedules;

	/**
	 * Loaded lazily from the config store and keyed by sessionId. It stays null until first needed
	 * and falls back to an empty CryptoSettings when the store has nothing. equals does not
	 * compare it and clone does not copy it, so a clone loads it again on first use.
	 */
	private CryptoSettings cipherSettings = null;

	/**
	 * FilterRule entries. isSelectedByRules consults them before the path lists, so a filter
	 * decision of include or exclude overrides any path entry.
	 */
	private ArrayList sourceFilters;

	private ListOwner filterSet;

	private SourceSettings sourceSettings;

	private ArrayList shareInfos;

	private ArrayList preCommands;

	private ArrayList postCommands;

	private BackupOptions options;

	private ExtraSettings extraSettings;

	private ArrayList ipRanges;

	private LocalBackupSettings backupSetting;

	private String backupSetType = "";

	private String secondaryName = "";

	private String userName = "";

	private String password = "";

	private String backupDestination = "";

	private String targetPath = "";

	/**
	 * Read by several aliases: getHostName, getDomainName and getHostNameValue all return it.
	 * applyMySqlSelection reads it as the host and applyOracleSelection reads it as the sid.
	 */
	private String hostNameValue = "";
	/**
	 * Set only through setHost. The full constructor leaves it empty and equals ignores it, while
	 * clone copies it.
	 */
	private String host = "";

	private String instanceName = "";

	/**
	 * Defaults to 60. applyOracleSelection also reads this value into its local port variable.
	 */
	private int interval = 60;

	private String dataPath = "";

	/**
	 * isSystemStateOrBackup reports true for "System State" sets whatever this holds.
	 * isPathRelevant and equals read the raw field instead.
	 */
	private boolean systemStateOrBackup = false;

	private String customPath = "";

	private String alternatePath = "";

	private String extraPath = "";

	private boolean checkIntegrity = true;

	private boolean deltaEnabled = true;

	/**
	 * Default of 26214400 bytes, which is 25 × 1024 × 1024.
	 */
	private long maxFileSize = 26214400L;

	private int maxVersions = -1;

	private int batchSize = 100;

	private int retentionDays = 7;

	/**
	 * Assigned only by the static initializer. It stays null off Windows, without native support,
	 * or when construction throws. While it is null, the CDP exclusion filters are never built and
	 * getSystemBackupFolder falls back to the canonical directory.
	 */
	private static WindowsUtil windowsUtil = null;

	private int threadCount = 50;

	/**
	 * The full constructor derives this from the source name via isLocalHostName. The default
	 * constructor leaves it false until setSourceNameLocal is called.
	 */
	private boolean sourceNameLocal = false;

	private int minAge = 0;

	private int maxAge = 0;

	private long sizeLimit;

	private boolean targetNameLocal = false;

	private long expiryTime;

	private boolean purgeOld = true;

	private MonthlyRule monthlyRule;

	private WeeklySchedule weeklySchedule;

	private String dayOfWeekName;

	/**
	 * Data directory cached by isSelectedByRules for the two branches that rebase paths before
	 * filtering. It is looked up once per instance, with its trailing separator trimmed. It stays
	 * null, and is looked up again on the next call, when the lookup throws first.
	 */
	private String dominoDataDir = null;

	private int retryCount = 0;

	private long lastBackupTime = 0;

	private long lastRunId = 0;

	private int lastCount = 0;

	private long lastRunTime = 0;

	private long lastSize = 0;

	private String encodedName = "";

	private boolean encodedNameLocal = false;

	/**
	 * Only ever incremented, in applyExchangeMapiSelection. An instance therefore allows at most
	 * three session refreshes over its lifetime, and clone starts the count again at 0.
	 */
	private int mapiRetryCount = 0;

	private boolean enabledFlag = true;

	private boolean descriptionLocal = false;

	/**
	 * Compared by equals and cloned by clone. Beyond that, the set only returns it.
	 */
	private ToggleValue toggleValue = new ToggleValue();

	/**
	 * The three runtime flags are plain per-instance state. equals ignores them and clone does not
	 * copy them.
	 */
	private boolean runtimeFlag1 = false;

	private boolean runtimeFlag2 = false;

	private boolean runtimeFlag3 = false;

	/**
	 * Source paths used for CDP when cdpType is "custom-source". isCdpSelected treats them as the
	 * selected list, with no deselections.
	 */
	private ArrayList customSources;

	private ArrayList customSourceFilters;

	/**
	 * isCdpSelected recognises "all-volume", "backup-source" and "custom-source". Any other value,
	 * including the default "", makes it throw for a local FILE set.
	 */
	private String cdpType;

	private boolean cdpFlag = false;

	/**
	 * Exposed through getCdpMaxRetry; no other member of this class reads it.
	 */
	private int cdpRetention = 60;

	private int cdpSchedule = 10;

	private String sourceName = "";

	private String targetName = "";

	private String descriptionText = "";

	/**
	 * Supplies the config store, the temp, data and canonical directories, and the profile flag
	 * that is passed to every chunk source.
	 */
	private ObcConfig obcConfig;

	/**
	 * default constructor
	 * @param config
	 */
	public BackupSet(ObcConfig config)
	{
		// Every list and settings object starts empty, so the getters and the selection methods
		// work without null checks. The name starts as "" and bufferSize as 262144 bytes (256 ×
		// 1024).
		this.obcConfig = config;

		// The current time in milliseconds, as a decimal string. Two sets built in the same
		// millisecond get the same id.
		sessionId = Long.toString(System.currentTimeMillis());
		name = "";
		bufferSize = 262144L;
		selectedPaths = new ArrayList();
		deselectedPaths = new ArrayList();
		dailySchedules = new ArrayList();
		weeklySchedules2 = new ArrayList();
		monthlySchedules = new ArrayList();
		customSchedules = new ArrayList();
		sourceFilters = new ArrayList();
		filterSet = new ListOwner();
		sourceSettings = new SourceSettings();
		shareInfos = new ArrayList();
		preCommands = new ArrayList();
		postCommands = new ArrayList();
		options = new BackupOptions();
		extraSettings = new ExtraSettings();
		ipRanges = new ArrayList();
		backupSetting = new LocalBackupSettings(config);
		dataPath = "";
		weeklySchedule = new WeeklySchedule();
		monthlyRule = new MonthlyRule();
		dayOfWeekName = "";
		customSources = new ArrayList();
		customSourceFilters = new ArrayList();
		cdpType = "";

	}

	/**
	 * Creates a backup set with all of its settings given.
	 */
	public BackupSet(ObcConfig config, String sessionId, String name, long bufferSize,
										String status, ArrayList selectedPaths, ArrayList deselectedPaths,
										ArrayList dailySchedules, ArrayList weeklySchedules2, ArrayList monthlySchedules, ArrayList customSchedules,
										ArrayList sourceFilters, ListOwner filterSet, SourceSettings sourceSettings,
										ArrayList shareInfos, ArrayList preCommands, ArrayList postCommands,
										BackupOptions options, ExtraSettings extraSettings, ArrayList ipRanges, String backupSetType,
										String userName, String password, String backupDestination,
										String targetPath, String hostNameValue, String instanceName,
										int interval, LocalBackupSettings backupSetting, String dataPath,
										boolean systemStateOrBackup, String customPath, String alternatePath,
										String extraPath, boolean checkIntegrity, long maxFileSize,
										int maxVersions, int batchSize, int threadCount, boolean deltaEnabled,
										String sourceEncode, String targetEncode, int minAge, int maxAge,
										long sizeLimit, long expiryTime, String secondaryName,
										int retentionDays, boolean purgeOld, WeeklySchedule weeklySchedule,
										MonthlyRule monthlyRule, String dayOfWeekName, String encodedName,
										boolean enabledFlag, ToggleValue toggleValue, String descriptionText,
										String cdpType, boolean cdpFlag, int cdpRetention, int cdpSchedule,
										ArrayList customSources, ArrayList customSourceFilters)
	{
		// Stores the given lists and objects as they are, without copying, so the caller and this
		// set share them afterwards. The host field is not among the parameters and keeps its
		// default "". Four of the name fields also get a companion flag from isLocalHostName.
		this.obcConfig = config;
		this.sessionId = sessionId;
		this.name = name;
		this.bufferSize = bufferSize;
		this.status = status;
		this.selectedPaths = selectedPaths;
		this.deselectedPaths = deselectedPaths;
		this.dailySchedules = dailySchedules;
		this.weeklySchedules2 = weeklySchedules2;
		this.monthlySchedules = monthlySchedules;
		this.customSchedules = customSchedules;
		this.sourceFilters = sourceFilters;
		this.filterSet = filterSet;
		this.sourceSettings = sourceSettings;
		this.shareInfos = shareInfos;
		this.preCommands = preCommands;
		this.postCommands = postCommands;
		this.options = options;
		this.extraSettings = extraSettings;
		this.ipRanges = ipRanges;
		this.backupSetType = backupSetType;
		this.userName = userName;
		this.password = password;
		this.backupDestination = backupDestination;
		this.targetPath = targetPath;
		this.hostNameValue = hostNameValue;
		this.instanceName = instanceName;
		this.interval = interval;
		this.backupSetting = backupSetting;
		this.dataPath = dataPath;
		this.systemStateOrBackup = systemStateOrBackup;
		this.customPath = customPath;
		this.alternatePath = alternatePath;
		this.extraPath = extraPath;
		this.checkIntegrity = checkIntegrity;
		this.maxFileSize = maxFileSize;
		this.maxVersions = maxVersions;
		this.batchSize = batchSize;
		this.threadCount = threadCount;
		this.deltaEnabled = deltaEnabled;
		// The parameters sourceEncode and targetEncode land in sourceName and targetName.
		this.sourceName = sourceEncode;
		// True for "*" or for this machine's host name; see isLocalHostName for the platform
		// rules.
		this.sourceNameLocal = isLocalHostName(sourceEncode);
		this.targetName = targetEncode;
		this.targetNameLocal = isLocalHostName(targetEncode);
		this.minAge = minAge;
		this.maxAge = maxAge;
		this.sizeLimit = sizeLimit;
		this.expiryTime = expiryTime;
		this.secondaryName = secondaryName;
		this.retentionDays = retentionDays;
		this.purgeOld = purgeOld;
		this.weeklySchedule = weeklySchedule;
		this.monthlyRule = monthlyRule;
		this.dayOfWeekName = dayOfWeekName;
		this.encodedName = encodedName;
		this.encodedNameLocal = isLocalHostName(encodedName);
		this.enabledFlag = enabledFlag;
		this.toggleValue = toggleValue;
		this.descriptionText = descriptionText;
		// isFileSourceLocal returns this flag for FILE sets, and isCdpSelected relies on it, so a
		// description naming this host is what turns CDP on for a FILE set.
		this.descriptionLocal = isLocalHostName(descriptionText);

		this.cdpType = cdpType;
		this.cdpFlag = cdpFlag;
		this.cdpRetention = cdpRetention;
		this.cdpSchedule = cdpSchedule;
		this.customSources = customSources;
		this.customSourceFilters = customSourceFilters;

	}

	/**
	 * set the backupset unique id
	 * @param sessionId
	 */
	public final void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	/**
	 * return the backupset unique id
	 * @return backupset unique id
	 */
	public final String getSessionId()
	{
		return sessionId;
	}

	/**
	 * set the backupset name
	 * @param name the backupset name
	 */
	public final void setName(String name)
	{
		this.name = name;
	}

	/**
	 * return the backupset name
	 * @return backup set name
	 */
	public final String getName3()
	{
		return this.name;
	}

	/**
	 * Returns the same field as getName3, which is the one equals calls on the other set.
	 */
	public final String getName()
	{
		return this.name;
	}

	/**
	 * Returns the cipher settings of this backupset, loading them from the
	 * configuration store on first use.
	 */
	public final CryptoSettings getCipherSettings()
	{
		// Because the fallback object is stored, the config store is read only until it first
		// answers. A set whose id the store doesn't know keeps the empty settings and never asks
		// again.
		if (cipherSettings == null)
		{
			cipherSettings = this.obcConfig.getConfigStore().getBackupSet(this.sessionId);
			if (cipherSettings == null) cipherSettings = new CryptoSettings("", "", "", "");
		}
		return cipherSettings;
	}

	/**
	 * set the buffer size
	 * @param bufferSize
	 */
	public final void setBufferSize(long bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	/**
	 * get the buffer size
	 * @return buffer size
	 */
	public final long getBufferSize()
	{
		return this.bufferSize;
	}

	/**
	 * set the backup set status, N = in-active backupset, Y = active backupset
	 * @param status
	 */
	public final void setStatus(String status)
	{
		this.status = status;
	}

	/**
	 * return the status value
	 * @return the status value, N or Y
	 */
	public final String getStatus()
	{
		return this.status;
	}

	/**
	 * check whether the status is yes
	 * @return true/false
	 */
	public final boolean isStatusYes()
	{
		// Calling equals on the literal tolerates a null status, which simply yields false.
		return "Y".equals(status);
	}

	/**
	 * set the selectedPaths
	 * @param selectedPaths
	 */
	public final void setSelectedPaths(ArrayList selectedPaths)
	{
		this.selectedPaths = selectedPaths;
	}

	/**
	 * return the selectedPaths, dropping empty entries
	 * @return selectedPaths
	 */
	public final ArrayList getSelectedPaths()
	{
		// Cleans the live list and returns it, not a copy, so callers edit this set's selection
		// directly. Decrementing i after a removal re-checks the element that shifted into slot i.
		// Example: ["a", "", null, "b"] ends as ["a", "b"].
		for (int i = 0; i < selectedPaths.size(); i++)
		{
			String selectedPath = (String) selectedPaths.get(i);
			if ("".equals(selectedPath) || selectedPath == null)
			{
				selectedPaths.remove(i);
				i--;
			}
		}
		return selectedPaths;
	}

	/**
	 * set the deselectedPaths
	 * @param deselectedPaths
	 */
	public final void setDeselectedPaths(ArrayList deselectedPaths)
	{
		this.deselectedPaths = deselectedPaths;
	}

	/**
	 * return the deselected paths, dropping empty entries
	 * @return the deselectedPaths
	 */
	public final ArrayList getDeselectedPaths()
	{
		// Same in-place cleanup as getSelectedPaths, on the live deselection list.
		for (int i = 0; i < deselectedPaths.size(); i++)
		{
			String deselectedPath = (String) deselectedPaths.get(i);
			if ("".equals(deselectedPath) || deselectedPath == null)
			{
				deselectedPaths.remove(i);
				i--;
			}
		}
		return deselectedPaths;
	}

	/**
	 * set the source filters of this backupset
	 * @param sourceFilters
	 */
	public final void setSourceFilters(ArrayList sourceFilters)
	{
		this.sourceFilters = sourceFilters;
	}

	/**
	 * return the source filter list
	 * @return the sourceFiltersList
	 */
	public final ArrayList getSourceFilters()
	{
		return sourceFilters;
	}

	/**
	 * set filterset
	 * @param filterSet
	 */
	public final void setFilterSet(ListOwner filterSet)
	{
		this.filterSet = filterSet;
	}

	/**
	 * return the filterset
	 * @return the filterset
	 */
	public final ListOwner getFilterSet()
	{
		return filterSet;
	}

	/**
	 * return the source settings
	 * @return the source settings
	 */
	public final SourceSettings getSourceSettings()
	{
		return sourceSettings;
	}

	/**
	 * return the share informations
	 * @return the list of share infos
	 */
	public final ArrayList getShareInfos()
	{
		return shareInfos;
	}

	/**
	 * return the options
	 * @return the options
	 */
	public final BackupOptions getOptions()
	{
		return options;
	}

	/**
	 * set the daily schedules
	 * @param dailySchedules
	 */
	public final void setDailySchedules(ArrayList dailySchedules)
	{
		this.dailySchedules = dailySchedules;
	}

	/**
	 * return the daily schedule arraylist
	 * @return the dailySchedules
	 */
	public final ArrayList getDailySchedules()
	{
		return this.dailySchedules;
	}

	/**
	 * set the weekly schedule 2
	 * @param weeklySchedules2
	 */
	public final void setWeeklySchedules2(ArrayList weeklySchedules2)
	{
		this.weeklySchedules2 = weeklySchedules2;
	}

	/**
	 * return the weekly schedule 2 arraylist
	 * @return the weeklySchedules
	 */
	public final ArrayList getWeeklySchedules2()
	{
		return this.weeklySchedules2;
	}

	/**
	 * set the monthly schedule
	 * @param monthlySchedules
	 */
	public final void setMonthlySchedules(ArrayList monthlySchedules)
	{
		this.monthlySchedules = monthlySchedules;
	}

	/**
	 * return the monthlySchedules
	 * @return the monthlySchedules
	 */
	public final ArrayList getMonthlySchedules()
	{
		return this.monthlySchedules;
	}

	/**
	 * set the customSchedules
	 * @param customSchedules
	 */
	public final void setCustomSchedules(ArrayList customSchedules)
	{
		this.customSchedules = customSchedules;
	}

	/**
	 * return the customSchedules
	 * @return customSchedules
	 */
	public final ArrayList getCustomSchedules()
	{
		return this.customSchedules;
	}

	/**
	 * return the ip Ranges
	 * @return ip ranges
	 */
	public final ArrayList getIpRanges()
	{
		return ipRanges;
	}

	/**
	 * return the backupSetting
	 * @return backupSetting
	 */
	public final LocalBackupSettings getBackupSetting()
	{
		return this.backupSetting;
	}

	/**
	 * set the backupSetting
	 * @param backupSetting
	 */
	public final void setBackupSetting(LocalBackupSettings backupSetting)
	{
		this.backupSetting = backupSetting;
	}

	/**
	 * return the extra settings
	 * @return extra settings
	 */
	public final ExtraSettings getExtraSettings()
	{
		return extraSettings;
	}

	/**
	 * set the customPath
	 * @param customPath
	 */
	public final void setCustomPath(String customPath)
	{
		this.customPath = customPath;
	}

	/**
	 * return the customPath
	 * @return customPath
	 */
	public final String getCustomPath()
	{
		return this.customPath;
	}

	/**
	 * set the alternate path
	 * @param alternatePath
	 */
	public final void setAlternatePath(String alternatePath)
	{
		this.alternatePath = alternatePath;
	}

	/**
	 * return the alternatePath
	 * @return alternatePath
	 */
	public final String getAlternatePath()
	{
		return alternatePath;
	}

	/**
	 * set the extraPath
	 * @param extraPath
	 */
	public final void setExtraPath(String extraPath)
	{
		this.extraPath = extraPath;
	}

	/**
	 * return the extraPath
	 * @return extraPath
	 */
	public final String getExtraPath()
	{
		return this.extraPath;
	}

	/**
	 * set the backupset type
	 * @param backupSetType
	 */
	public final void setBackupSetType(String backupSetType)
	{
		this.backupSetType = backupSetType;
	}

	/**
	 * return the backupSetType
	 * @return backupSetType
	 */
	public final String getBackupSetType()
	{
		return this.backupSetType;
	}

	public final String getType()
	{
		return this.backupSetType;
	}

	/**
	 * The kind of data the set backs up ("MySQL", "Microsoft SQL Server", ...): its type.
	 */
	public final String getDataOwner()
	{
		return this.backupSetType;
	}

	/**
	 * set the secondary name
	 * @param secondaryName
	 */
	public final void setSecondaryName(String secondaryName)
	{
		this.secondaryName = secondaryName;
	}

	/**
	 * return the Secondary name
	 * @return secondaryName
	 */
	public final String getSecondaryName()
	{
		return this.secondaryName;
	}

	/**
	 * set the username
	 * @param userName
	 */
	public final void setUserName(String userName)
	{
		this.userName = userName;
	}

	/**
	 * return the username
	 * @return userName
	 */
	public final String getUserName()
	{
		return this.userName;
	}

	/**
	 * set the password
	 * @param password
	 */
	public final void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * return the password
	 * @return password
	 */
	public final String getPassword()
	{
		return this.password;
	}

	/**
	 * set the backup destination
	 * @param backupDestination
	 */
	public final void setBackupDestination(String backupDestination)
	{
		this.backupDestination = backupDestination;
	}

	/**
	 * return the backup destination, defaulting to the temp directory
	 * @return backupDestination
	 */
	public final String getBackupDestination()
	{
		// An empty destination is replaced by the config's temp directory and the result is
		// stored, so later calls return it without another lookup. Only "" triggers this; a null
		// value is returned as is.
		if ("".equals(this.backupDestination))
		{
			this.backupDestination = obcConfig.getTempDir().getAbsolutePath();
		}
		return this.backupDestination;
	}

	/**
	 * set the target path
	 * @param targetPath
	 */
	public final void setTargetPath(String targetPath)
	{
		this.targetPath = targetPath;
	}

	/**
	 * return target path
	 * @return targetPath
	 */
	public final String getTargetPath()
	{
		return this.targetPath;
	}

	/**
	 * set the hostname value
	 * @param hostNameValue
	 */
	public final void setHostNameValue(String hostNameValue)
	{
		this.hostNameValue = hostNameValue;
	}

	/**
	 * return the hostNameValue
	 * @return hostNameValue
	 */
	public final String getHostNameValue()
	{
		return this.hostNameValue;
	}

	/**
	 * set the instance name
	 * @param instanceName
	 */
	public final void setInstanceName(String instanceName)
	{
		this.instanceName = instanceName;
	}

	/**
	 * return the instance name
	 * @return instanceName
	 */
	public final String getInstanceName()
	{
		return this.instanceName;
	}

	/**
	 * set the interval value
	 * @param interval
	 */
	public final void setInterval(int interval)
	{
		this.interval = interval;
	}

	/**
	 * return the interval value
	 * @return interval value
	 */
	public final int getInterval()
	{
		return this.interval;
	}

	/**
	 * set the data path
	 * @param dataPath
	 */
	public final void setDataPath(String dataPath)
	{
		this.dataPath = dataPath;
	}

	/**
	 * return the data path
	 * @return dataPath
	 */
	public final String getDataPath()
	{
		return this.dataPath;
	}

	/**
	 * Alias of getDataPath() 
	 * @return data path
	 */
	public final String getDataPathAlias()
	{
		// Returns exactly what getDataPath returns.
		return this.getDataPath();
	}

	/**
	 * A hostname alias
	 * @return hostname value
	 */
	public final String getHostName()
	{
		return this.getHostNameValue();
	}

	/**
	 * The database server of a database set (a MySQL set keeps its port as the host name value).
	 */
	public final String getHost()
	{
		return this.host;
	}

	public final void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * The Windows domain of the set's user name (kept as the set's host name value).
	 */
	public final String getDomainName()
	{
		return this.getHostNameValue();
	}

	/**
	 * set the systemstate or backup
	 * @param systemStateOrBackup
	 */
	public final void setSystemStateOrBackup(boolean systemStateOrBackup)
	{
		this.systemStateOrBackup = systemStateOrBackup;
	}

	/**
	 * return whether SystemStateOrBackup is set; always true for System State backupsets
	 * @return true if it is system state or backup
	 */
	public final boolean isSystemStateOrBackup()
	{
		// The type check comes first, so setSystemStateOrBackup(false) has no effect on what this
		// method returns for a "System State" set.
		if ("System State".equals(getBackupSetType()))
		{
			return true;
		}
		else
		{
			return this.systemStateOrBackup;
		}
	}

	/**
	 * set the maximum file size in Bytes
	 * @param maxFileSize
	 */
	public final void setMaxFileSize(long maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}

	/**
	 * return maximum file size in bytes
	 * @return maxFileSize
	 */
	public final long getMaxFileSize()
	{
		return maxFileSize;
	}

	/**
	 * set the checkIntegrity
	 * @param checkIntegrity
	 */
	public final void setCheckIntegrity(boolean checkIntegrity)
	{
		this.checkIntegrity = checkIntegrity;
	}

	/**
	 * return the checkIntegrity of a backupset, true or false
	 * @return checkintegrity
	 */
	public final boolean isCheckIntegrity()
	{
		return checkIntegrity;
	}

	/**
	 * set the maxVersions
	 * @param maxVersions
	 */
	public final void setMaxVersions(int maxVersions)
	{
		this.maxVersions = maxVersions;
	}

	/**
	 * return the maxVersions
	 * @return maxVersions
	 */
	public final int getMaxVersions()
	{
		return maxVersions;
	}

	/**
	 * set the batchSize
	 * @param batchSize
	 */
	public final void setBatchSize(int batchSize)
	{
		this.batchSize = batchSize;
	}

	/**
	 * return the batchSize
	 * @return the batchSize
	 */
	public final int getBatchSize()
	{
		return this.batchSize;
	}

	/**
	 * set how many threads should be used for performing backup
	 * @param threadCount
	 */
	public final void setThreadCount(int threadCount)
	{
		this.threadCount = threadCount;
	}

	/**
	 * returns the threadCount
	 * @return the threadCount
	 */
	public final int getThreadCount()
	{
		return this.threadCount;
	}

	/**
	 * return true/false for delta enable in backupset
	 * @return true/false
	 */
	public final boolean isDeltaEnabled()
	{
		return this.deltaEnabled;
	}

	/**
	 * set true/false for delta enable in backupset
	 * @param deltaEnabled
	 */
	public final void setDeltaEnabled(boolean deltaEnabled)
	{
		this.deltaEnabled = deltaEnabled;
	}

	/**
	 * return the retentionDays value
	 * @return retentionDays
	 */
	public final int getRetentionDays()
	{
		return this.retentionDays;
	}

	/**
	 * set the retentionDays value
	 * @param retentionDays
	 */
	public final void setRetentionDays(int retentionDays)
	{
		this.retentionDays = retentionDays;
	}

	/**
	 * return whether the source name refers to the local host
	 * @return sourceNameLocal
	 */
	public final boolean isSourceNameLocal()
	{
		return sourceNameLocal;
	}

	/**
	 * set the sourceNameLocal
	 * @param sourceNameLocal
	 */
	public final void setSourceNameLocal(boolean sourceNameLocal)
	{
		this.sourceNameLocal = sourceNameLocal;
	}

	/**
	 * return whether the target name refers to the local host
	 * @return targetNameLocal
	 */
	public final boolean isTargetNameLocal()
	{
		return this.targetNameLocal;
	}

	/**
	 * set the targetNameLocal
	 * @param targetNameLocal
	 */
	public final void setTargetNameLocal(boolean targetNameLocal)
	{
		this.targetNameLocal = targetNameLocal;
	}

	/**
	 * return the minimum Age for backup selection
	 * @return minimum age
	 */
	public final int getMinAge()
	{
		return this.minAge;
	}

	/**
	 * set minimum age for backup selection
	 * @param minAge
	 */
	public final void setMinAge(int minAge)
	{
		this.minAge = minAge;
	}

	/**
	 * return the maximum age for backup selection
	 * @return maxAge
	 */
	public final int getMaxAge()
	{
		return this.maxAge;
	}

	/**
	 * set the maxAge for backup selection
	 * @param maxAge
	 */
	public final void setMaxAge(int maxAge)
	{
		this.maxAge = maxAge;
	}

	/**
	 * set the size limit for backup selection
	 * @param sizeLimit
	 */
	public final void setSizeLimit(long sizeLimit)
	{
		this.sizeLimit = sizeLimit;
	}

	/**
	 * return the sizeLimit
	 * @return sizeLimit
	 */
	public final long getSizeLimit()
	{
		return this.sizeLimit;
	}

	/**
	 * return the expiry time
	 * @return expiryTime
	 */
	public final long getExpiryTime()
	{
		return this.expiryTime;
	}

	/**
	 * return the purgeOld value
	 * @return purgeOld
	 */
	public final boolean isPurgeOld()
	{
		return this.purgeOld;
	}

	/**
	 * set the purgeOld
	 * @param purgeOld
	 */
	public final void setPurgeOld(boolean purgeOld)
	{
		this.purgeOld = purgeOld;
	}

	/**
	 * set the instance name
	 * @param instanceName
	 */
	public final void setInstance(String instanceName)
	{
		this.instanceName = instanceName;
	}

	/**
	 * return the instance name
	 * @return instanceName
	 */
	public final String getInstance()
	{
		return instanceName;
	}

	/**
	 * return the pre commands
	 * @return the precommands
	 */
	public final ArrayList getPreCommands()
	{
		return preCommands;
	}

	/**
	 * set the precommands
	 * @param preCommands
	 */
	public final void setPreCommands(ArrayList preCommands)
	{
		this.preCommands = preCommands;
	}

	/**
	 * get the post commands
	 * @return postCommands
	 */
	public final ArrayList getPostCommands()
	{
		return postCommands;
	}

	/**
	 * set the postCommands
	 * @param postCommands
	 */
	public final void setPostCommands(ArrayList postCommands)
	{
		this.postCommands = postCommands;
	}

	/**
	 * open chunk source
	 * @param path
	 * @param curOffset
	 * @return the chunk source
	 * @throws NoSuchPaddingException
	 * @throws ChunkSourceException
	 * @throws IOException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 */
	public final ChunkSource openChunkSource(String path, long curOffset)
								throws NoSuchPaddingException, ChunkSourceException, IOException,
								InvalidKeyException, NoSuchAlgorithmException
	{

		// For a Windows system backup set, a system backup path is read as a tar of the
		// destination's WindowsImageBackup folder. Any other path, or any other set type, falls
		// through to reading the file at path itself.
		if ("Microsoft Windows System Backup".equals(getBackupSetType()))
		{
			File dir = getWindowsImageBackupDir(path);

			if (dir != null)
			{
				return openChunkSourceForDir(dir, curOffset);
			}

		}

		// Same lazy load as getCipherSettings, repeated here. The store is read only while
		// cipherSettings is still null.
		if (cipherSettings == null)
		{
			cipherSettings = obcConfig.getConfigStore().getBackupSet(sessionId);
			if (cipherSettings == null) cipherSettings = new CryptoSettings("", "", "", "");
		}

		// A null cipher gives a checksum-only stream; otherwise the data is encrypted as it is
		// checksummed. curOffset and the profile flag are passed unchanged to whichever stream is
		// built.
		Cipher cipher = cipherSettings.createEncryptCipher();

		if (cipher == null)
			return new ChecksumInputStream2(path, curOffset, obcConfig.isProfileEnabled());
		else
			return new CipherChecksumInputStream(path, cipher, curOffset, obcConfig.isProfileEnabled());
	}

	// opens a directory as a tar stream chunk source
	public final ChunkSource openChunkSourceForDir(File dir, long curOffset)
								throws NoSuchPaddingException, ChunkSourceException,
								IOException, InvalidKeyException, NoSuchAlgorithmException
	{
		// Same choice between the plain and the encrypting checksum stream as openChunkSource.
		// Here the source is a ChunkedTarStream over dir, built with 8192 as its second argument.
		if (cipherSettings == null)
		{
			cipherSettings = obcConfig.getConfigStore().getBackupSet(sessionId);
			if (cipherSettings == null) cipherSettings = new CryptoSettings("", "", "", "");
		}

		Cipher cipher = cipherSettings.createEncryptCipher();

		if (cipher == null)
			return new ChecksumInputStream2(new ChunkedTarStream(dir, 8192), curOffset, obcConfig.isProfileEnabled());
		else
			return new CipherChecksumInputStream(new ChunkedTarStream(dir, 8192), cipher, curOffset, obcConfig.isProfileEnabled());
	}

	/**
	 * open chunk source whose read data is also written to the given output stream
	 * @param path
	 * @param curOffset
	 * @param out
	 * @param sockBufSize
	 * @return the chunk source
	 * @throws NoSuchPaddingException
	 * @throws ChunkSourceException
	 * @throws IOException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 */
	public final ChunkSource openWritableChunkSource(String path, long curOffset, DataOutputStream out, int sockBufSize)
								throws NoSuchPaddingException, ChunkSourceException, IOException,
								InvalidKeyException, NoSuchAlgorithmException
	{

		// The same Windows system backup detour as in openChunkSource. A matching path is routed
		// to the directory variant together with out and sockBufSize.
		if ("Microsoft Windows System Backup".equals(getBackupSetType()))
		{
			File dir = getWindowsImageBackupDir(path);

			if (dir != null)
			{
				return openWritableChunkSourceForDir(dir, curOffset, out, sockBufSize);
			}

		}

		if (cipherSettings == null)
		{
			cipherSettings = obcConfig.getConfigStore().getBackupSet(sessionId);
			if (cipherSettings == null) cipherSettings = new CryptoSettings("", "", "", "");
		}

		// Wrapping order from the inside out: the file reader, then the pass-through that also
		// writes to out, then the checksum or cipher layer. The pass-through therefore sits
		// beneath the encryption.
		Cipher cipher = cipherSettings.createEncryptCipher();
		BackupInputStream in = new BackupInputStream(path);
		PassThroughInputStream writableIn = new PassThroughInputStream(in, out, sockBufSize);

		if (cipher == null)
			return new ChecksumInputStream2(writableIn, curOffset, obcConfig.isProfileEnabled());
		else
			return new CipherChecksumInputStream(writableIn, cipher, curOffset, obcConfig.isProfileEnabled());
	}

	/**
	 * Directory form of openWritableChunkSource: the tar stream is placed beneath the
	 * pass-through, and the checksum or cipher layer sits on top, as in the file form.
	 */
	public final ChunkSource openWritableChunkSourceForDir(File dir, long curOffset, DataOutputStream out, int sockBufSize)
								throws NoSuchPaddingException, ChunkSourceException,
								IOException, InvalidKeyException, NoSuchAlgorithmException
	{
		if (cipherSettings == null)
		{
			cipherSettings = obcConfig.getConfigStore().getBackupSet(sessionId);
			if (cipherSettings == null) cipherSettings = new CryptoSettings("", "", "", "");
		}

		Cipher cipher = cipherSettings.createEncryptCipher();
		ChunkedTarStream chunkedTarStram = new ChunkedTarStream(dir, 8192);
		PassThroughInputStream writableIn = new PassThroughInputStream(chunkedTarStram, out, sockBufSize);

		if (cipher == null)
			return new ChecksumInputStream2(writableIn, curOffset, obcConfig.isProfileEnabled());
		else
			return new CipherChecksumInputStream(writableIn, cipher, curOffset, obcConfig.isProfileEnabled());
	}

	/**
	 * Wraps an already opened stream. It declares no IOException because, unlike the other
	 * variants, it opens nothing itself.
	 */
	public final ChunkSource openChunkSourceForStream(FileInputStream in, long curOffset)
								throws NoSuchPaddingException, ChunkSourceException, InvalidKeyException,
								NoSuchAlgorithmException
	{

		if (cipherSettings == null)
		{
			cipherSettings = obcConfig.getConfigStore().getBackupSet(sessionId);
			if (cipherSettings == null) cipherSettings = new CryptoSettings("", "", "", "");
		}

		Cipher cipher = cipherSettings.createEncryptCipher();

		if (cipher == null)
			return new ChecksumInputStream2(in, curOffset, obcConfig.isProfileEnabled());
		else
			return new CipherChecksumInputStream(in, cipher, curOffset, obcConfig.isProfileEnabled());
	}

	// For "Microsoft Windows System Backup" backupsets, returns the WindowsImageBackup
	// folder as a tar stream; null otherwise
	public final InputStream openWindowsSystemStream(String backupPath)
	{
		// Unlike the chunk-source methods, it returns the bare tar stream with no checksum or
		// encryption. It turns an IOException into null, so null means either that the path does
		// not apply or that the folder could not be read.
		if ("Microsoft Windows System Backup".equals(getBackupSetType()))
		{
			File dir = getWindowsImageBackupDir(backupPath);
			if (dir == null) return null;
			try
			{
				return new ChunkedTarStream(dir, 8192);
			}
			catch (IOException e)
			{
				return null;
			}
		}
		return null;
	}

	/**
	 * Removes duplicate and nested entries in place, so each remaining entry is a distinct root.
	 * After any removal it recurses and returns, restarting the scan with valid indices. This
	 * costs a full rescan, and the recursion goes one level deeper per removal.
	 */
	public final void removeRedundantPaths(List paths)
	{
		for (int j = 0; j < paths.size(); j++)
		{
			for (int i = j + 1; i < paths.size(); i++)
			{
				String pathA = (String) paths.get(j);
				String pathB = (String) paths.get(i);

				File fileA = new File(pathA);
				File fileB = new File(pathB);
				// File.equals compares abstract pathnames, case-insensitively on Windows. So
				// "C:\A" and "c:\a" count as the same entry there, and the later of the two is
				// dropped.
				if (fileA.equals(fileB))
				{
					paths.remove(i);
					removeRedundantPaths(paths);
					return;
				}

				// True when pathB is pathA or one of its ancestors, so pathA is the nested entry
				// and gets removed unless the two share the same parent File. Example:
				// ["C:\data\x", "C:\data"] drops "C:\data\x", whose parent "C:\data" differs from
				// the parent of "C:\data", which is "C:\".
				if (startsWithPath(pathA, pathB))
				{

					if (fileB.getParentFile() == null
									|| fileA.getParentFile() == null
									|| !fileA.getParentFile().equals(fileB.getParentFile()))
					{

						paths.remove(j);
						removeRedundantPaths(paths);
						return;
					}
				}
				else if (startsWithPath(pathB, pathA))
				{
					if (fileB.getParentFile() == null
									|| fileA.getParentFile() == null
									|| !fileA.getParentFile().equals(fileB.getParentFile()))
					{

						paths.remove(i);
						removeRedundantPaths(paths);
						return;
					}
				}

			}
		}
	}

	/**
	 * Returns the existing selected paths and the source filter paths, with nested paths removed
	 * @return list of resolved selected paths
	 */
	public final List getResolvedPaths()
	{
		// Builds a fresh list, so the set's own lists are left untouched. It holds selected
		// entries first, then source filter paths, and is deduplicated together at the end.
		ArrayList resolvedPaths = new ArrayList(128);
		String path;
		File file;

		for (int i = 0; i < selectedPaths.size(); i++)
		{
			path = (String) selectedPaths.get(i);
			file = new File(path);
			// Selected paths that no longer exist are skipped. A selected file contributes its
			// parent folder instead of itself.
			if (FileUtil.exists(file))
			{
				if (FileUtil.isFile(file))
				{
					path = file.getParent();
				}
				// On Windows the path is canonicalised, so that differences in case or form don't
				// defeat deduplication. If that throws, the message is printed and the
				// uncanonicalised path is kept.
				if (PlatformFlags.isWindows)
				{
					try
					{
						path = new File(path).getCanonicalPath();
					}
					catch (IOException e)
					{
						System.out.println(e.getMessage());
					}
				}
				resolvedPaths.add(path);
			}
		}

		String sourceFilterPath = null;
		File parentFile = null;

		FilterRule sourceFilter;
		for (int i = 0; i < sourceFilters.size(); i++)
		{
			sourceFilter = (FilterRule) sourceFilters.get(i);
			sourceFilterPath = sourceFilter.getPath();

			parentFile = new File(sourceFilterPath).getParentFile();

			// One trailing separator is trimmed only when the path has a parent, so a root such as
			// "C:\" keeps its separator.
			if (parentFile != null && sourceFilterPath.endsWith(File.separator))
			{
				sourceFilterPath = sourceFilterPath.substring(0, sourceFilterPath.length() - 1);
			}

			// Any path starting with "/" counts here, so on Unix every absolute path takes the
			// second test. Example: "/" and "/home" are skipped, while "/home/user" is added
			// because its parent "/home" is neither root.
			boolean isUnc = sourceFilterPath.startsWith("\\\\") || sourceFilterPath.startsWith("/");

			// a network or absolute path is skipped when it is the root itself or a direct child of it
			if (!isUnc
							|| !"\\\\".equals(sourceFilterPath) && !"/".equals(sourceFilterPath)
							&& !new File(sourceFilterPath).getParent().equals("\\\\")
							&& !new File(sourceFilterPath).getParent().equals("/"))
			{
				file = new File(sourceFilterPath);
				if (PlatformFlags.isWindows)
				{
					try
					{
						sourceFilterPath = file.getCanonicalPath();
					}
					catch (Exception ignored)
					{
						// When canonicalisation fails, the absolute path is used instead, so the
						// filter path is still added.
						sourceFilterPath = file.getAbsolutePath();
					}
				}
				resolvedPaths.add(sourceFilterPath);
			}

		}

		// Because selected and filter paths are deduplicated together, a filter path inside a
		// selected folder disappears, and so does a selected folder inside a filter path.
		removeRedundantPaths(resolvedPaths);

		return resolvedPaths;
	}

	/**
	 * Returns true as soon as any filter includes or excludes the file. It returns false for a
	 * null file, a file that doesn't exist, or an empty filter list. Each filter is asked on its
	 * own through getStatus.
	 */
	public final boolean matchesSourceFilter(File file)
	{
		int filterResult = -1;

		FilterRule filter;
		for (int i = 0; i < sourceFilters.size(); i++)
		{
			filter = (FilterRule) sourceFilters.get(i);
			if (file != null && FileUtil.exists(file))
			{
				filterResult = filter.getStatus(file);

				// 0 (included) or 1 (excluded): the filter covers this file
				if (filterResult == 0 || filterResult == 1)
				{
					return true;
				}

			}

		}

		return false;
	}

	/**
	 * Passes getPath() through as is, without making it absolute or canonical.
	 */
	public final boolean isPartiallySelectedFile(File file)
	{
		String path = file.getPath();
		return isPartiallySelected(path);
	}

	public final boolean isPartiallySelected(String path)
	{
		File file = new File(path);

		// isRoot and isShareRoot test the same ":\" suffix under different platform flags. Roots
		// and the bare "\\" and "/" keep their trailing separator, because trimming would change
		// what they name.
		boolean isRoot = PlatformFlags.isWindows && path.endsWith(":\\");
		boolean isShareRoot = PlatformFlags.usesVolumeRoots && path.endsWith(":\\");

		if (isRoot == false && !path.equals("\\\\") && !path.equals("/") && isShareRoot == false)
		{
			// Only one trailing separator is removed, through lastIndexOf. Example: "C:\data\"
			// becomes "C:\data" and "/home/" becomes "/home".
			if (path.endsWith("\\"))
			{
				path = path.substring(0, path.lastIndexOf("\\"));
			}
			if (path.endsWith("/"))
			{
				path = path.substring(0, path.lastIndexOf("/"));
			}
		}

		Log.debugMethod("BackupSet", "isPartial", path);
		// selectedPaths contains certain selections inside this folder
		for (int i = 0; i < selectedPaths.size(); i++)
		{
			String selectedPath = (String) selectedPaths.get(i);
			Log.debugMethod("BackupSet", "isPartial : alselected selected", selectedPath);

			// The strict length test excludes an entry equal to path, so a node's own entry never
			// makes it partial; only entries below path do. The walk up through
			// FileUtil.getParentPath confirms that path really is one of the entry's ancestors.
			if (startsWithPath(selectedPath, path) && selectedPath.length() > path.length())
			{
				while (selectedPath != null)
				{
					if (PlatformFlags.isWindows)
					{
						// On Windows the match ignores case, in line with startsWithPath; on other
						// platforms it is exact.
						if (selectedPath.equalsIgnoreCase(path))
							return true;
					}
					else
					{
						Log.debugMethod("BackupSet", "isPartial : alselected selected parent",
										selectedPath);
						if (selectedPath.equals(path))
							return true;
					}
					selectedPath = FileUtil.getParentPath(selectedPath);
				}
			}
		}

		// deselectedPaths contains certain deselections inside this folder
		for (int i = 0; i < deselectedPaths.size(); i++)
		{
			String deselectedPath = (String) deselectedPaths.get(i);
			Log.debugMethod("BackupSet", "isPartial : alDeselected Deselected ", deselectedPath);

			// The same ancestor test as for the selected entries. A deselection below path also
			// marks the node as partial, because its subtree is no longer uniform.
			if (startsWithPath(deselectedPath, path) && deselectedPath.length() > path.length())
			{
				while (deselectedPath != null)
				{
					Log.debugMethod("BackupSet", "isPartial : alDeselected Deselected parent",
									deselectedPath);
					if (PlatformFlags.isWindows)
					{
						if (deselectedPath.equalsIgnoreCase(path))
							return true;
					}
					else
					{
						if (deselectedPath.equals(path))
							return true;
					}
					deselectedPath = FileUtil.getParentPath(deselectedPath);
				}
			}
		}
		return false;
	}

	/**
	 * Passes getPath() through to isSelected unchanged.
	 */
	public final boolean isSelectedFile(File file)
	{
		String path = file.getPath();
		return isSelected(path);
	}

	/**
	 * Applies the rules to this set's own lists. isCdpSelected calls isSelectedByRules directly to
	 * apply custom lists instead.
	 */
	public final boolean isSelected(String path)
	{
		return isSelectedByRules(path, selectedPaths, deselectedPaths, sourceFilters);
	}

	/**
	 * Decides selection in three steps, and the order matters. Source filters come first: an
	 * getFilterStatus result of 0 selects the path and 1 rejects it, whatever the lists say. Then the
	 * deepest selected entry that is the path or one of its ancestors selects it. Then a
	 * deselected entry overrides that only when it is deeper still. Example: selected ["C:\data"],
	 * deselected ["C:\data\tmp"] gives true for "C:\data\x", false for "C:\data\tmp\y" and false
	 * for "C:\other". Either list may be null.
	 */
	public final boolean isSelectedByRules(String path, ArrayList selectedPaths, ArrayList deselectedPaths, ArrayList sourceFilters)
	{
		File file = new File(path);
		boolean isRoot = PlatformFlags.isWindows && path.endsWith(":\\");
		boolean isShareRoot = PlatformFlags.usesVolumeRoots && path.endsWith(":\\");

		// The same trailing-separator trimming as in isPartiallySelected, so "C:\data\" and
		// "C:\data" are judged alike.
		if (isRoot == false && isShareRoot == false && !path.equals("\\\\") && !path.equals("/"))
		{
			if (path.endsWith("\\"))
			{
				path = path.substring(0, path.lastIndexOf("\\"));
			}
			if (path.endsWith("/"))
			{
				path = path.substring(0, path.lastIndexOf("/"));
			}
		}

		int filterResult = -1;

		// For this type and the next, the filters are tested against the real file. The tree
		// prefix is stripped from path, then a leading separator, and the cached data directory
		// plus one separator is put in front.
		if ("Lotus Domino".equals(backupSetType))
		{
			String relativePath = StringUtil.trimLeading(path, DominoBackupManager.LOTUS_DATA_DIR_NAME);

			relativePath = StringUtil.trimLeading(relativePath, File.separator);
			try
			{
				// The manager is asked only while the cache is empty. After one successful lookup,
				// later calls reuse the cached directory even if getDataPath changes.
				if (dominoDataDir == null)
				{
					dominoDataDir = LotusBackupManager.getDominoManager(this.getDataPath(),
									obcConfig.getCanonicalDir().getCanonicalPath()).getDataDir();
					dominoDataDir = StringUtil.trimTrailing(dominoDataDir, File.separator);
				}

				relativePath = dominoDataDir + File.separator + relativePath;
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}

			file = new File(relativePath);

			filterResult = FilterRule.getFilterStatus(sourceFilters, file);

		}
		else if ("Lotus Notes".equals(backupSetType))
		{
			String relativePath = StringUtil.trimLeading(path, LotusNotesBackup2.DATA_DIR_PATH);

			relativePath = StringUtil.trimLeading(relativePath, File.separator);
			try
			{
				if (dominoDataDir == null)
				{
					dominoDataDir = LotusBackupManager.getNotesManager(this.getDataPath(),
									obcConfig.getCanonicalDir().getCanonicalPath()).getDataDir();
					dominoDataDir = StringUtil.trimTrailing(dominoDataDir, File.separator);
				}

				relativePath = dominoDataDir + File.separator + relativePath;
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}

			file = new File(relativePath);

			filterResult = FilterRule.getFilterStatus(sourceFilters, file);

		}
		else
		{
			// Other set types test the path itself against the filters, with no rebasing.
			filterResult = FilterRule.getFilterStatus(sourceFilters, file);
		}

		// 0 = included by a filter, 1 = excluded by a filter
		if (filterResult == 0)
		{
			return true;
		}
		if (filterResult == 1)
		{
			return false;
		}

		// Holds the deepest entry matched so far, from either list. Because each list only
		// replaces it with a strictly longer entry, an entry placed in both lists stays selected.
		// Example: selected "C:\data\x" and deselected "C:\data" leave "C:\data\x\f" selected.
		String longestSelectedParent = "";
		boolean isSelected = false;

		Log.debugMethod("BackupSet", "isSelected", path);

		for (int i = 0; selectedPaths != null && i < selectedPaths.size(); i++)
		{
			String selectedParent = (String) selectedPaths.get(i);

			// The string prefix test is a cheap pre-check. The parent walk then confirms that the
			// entry is an actual ancestor of path, or path itself. Skipping entries no deeper than
			// the current best makes the result independent of list order.
			if (startsWithPath(path, selectedParent)
							&& path.length() >= selectedParent.length()
							&& longestSelectedParent.length() < selectedParent.length())
			{
				String parentPath = path;
				while (parentPath != null)
				{
					if (PlatformFlags.isWindows)
					{
						if (parentPath.equalsIgnoreCase(selectedParent))
						{
							longestSelectedParent = selectedParent;
							isSelected = true;
							break;
						}
					}
					else
					{
						if (parentPath.equals(selectedParent))
						{
							longestSelectedParent = selectedParent;
							isSelected = true;
							break;
						}
					}
					parentPath = FileUtil.getParentPath(parentPath);
				}
			}
		}

		// Runs after the selected loop, so a deselection wins only when it is deeper than the best
		// selection. Example: selected "C:\data" and deselected "C:\data\tmp" make "C:\data\tmp\y"
		// false.
		for (int i = 0; deselectedPaths != null && i < deselectedPaths.size(); i++)
		{
			String deselectedParent = (String) deselectedPaths.get(i);
			if (startsWithPath(path, deselectedParent)
							&& path.length() >= deselectedParent.length()
							&& longestSelectedParent.length() < deselectedParent.length())
			{
				String parentPath = path;
				while (parentPath != null)
				{
					if (PlatformFlags.isWindows)
					{
						if (parentPath.equalsIgnoreCase(deselectedParent))
						{
							longestSelectedParent = deselectedParent;
							isSelected = false;
							break;
						}
					}
					else
					{
						if (parentPath.equals(deselectedParent))
						{
							longestSelectedParent = deselectedParent;
							isSelected = false;
							break;
						}
					}
					parentPath = FileUtil.getParentPath(parentPath);
				}
			}
		}

		return isSelected;
	}

	public final void excludeSelection(String path)
	{
		// The state is read once. Each backupPath call reads the state again itself, so repeated
		// calls act on the result of the previous call.
		boolean isSelected = isSelected(path);
		boolean isPartialSelected = isPartiallySelected(path);

		// The number of backupPath calls is fixed by the state read above: none when the node is
		// fully selected with nothing nested, one when it is unselected, two when it is partial
		// and unselected, three when it is partial and selected.
		if (isPartialSelected == false && isSelected == true)
		{
			return;
		}
		else if (isPartialSelected == false && isSelected == false)
		{
			backupPath(path);
		}
		else if (isPartialSelected == true && isSelected == false)
		{
			backupPath(path);
			backupPath(path);
		}
		else if (isPartialSelected == true && isSelected == true)
		{
			backupPath(path);
			backupPath(path);
			backupPath(path);
		}
	}

	public final void includeSelection(String path)
	{
		// No call when unselected, one call when fully selected or when partial and unselected. A
		// partial, selected node gets one call, then a second only if the state read afresh is
		// partial and unselected.
		boolean isSelected = isSelected(path);
		boolean isPartialSelected = isPartiallySelected(path);

		if (isPartialSelected == false && isSelected == false)
		{
			return;
		}
		else if (isPartialSelected == false && isSelected == true)
		{
			backupPath(path);
		}
		else if (isPartialSelected == true && isSelected == false)
		{
			backupPath(path);
		}
		else if (isPartialSelected == true && isSelected == true)
		{
			backupPath(path);
			isSelected = isSelected(path);
			isPartialSelected = isPartiallySelected(path);
			if (isPartialSelected == true && isSelected == false)
			{
				backupPath(path);
			}

		}
	}

	public final void backupPath(String path)
	{
		// Trims one trailing separator exactly as isSelectedByRules does, so the apply methods
		// receive the same form that the selection tests use.
		boolean isRoot = PlatformFlags.isWindows && path.endsWith(":\\");
		boolean isShareRoot = PlatformFlags.usesVolumeRoots && path.endsWith(":\\");

		if (isRoot == false && !path.equals("\\\\") && !path.equals("/") && isShareRoot == false)
		{
			if (path.endsWith("\\"))
				path = path.substring(0, path.lastIndexOf("\\"));
			if (path.endsWith("/"))
				path = path.substring(0, path.lastIndexOf("/"));
		}

		// Dispatch uses exact, case-sensitive type strings. Any type not listed, including "FILE"
		// and "", gets the plain filesystem toggle.
		if ("Microsoft SQL Server".equals(backupSetType))
		{
			applySqlServerSelection(path);
		}
		else if ("Microsoft Exchange Server".equals(backupSetType))
		{
			applyExchangeServerSelection(path);
		}
		else if ("Oracle Database Server".equals(backupSetType))
		{
			applyOracleSelection(path);
		}
		else if ("Lotus Domino".equals(backupSetType))
		{
			applyLotusDominoSelection(path);
		}
		else if ("Lotus Notes".equals(backupSetType))
		{
			applyLotusNotesSelection(path);
		}
		else if ("MySQL".equals(backupSetType))
		{
			applyMySqlSelection(path);
		}
		else if ("Microsoft Exchange Mail".equals(backupSetType))
		{
			applyExchangeMailSelection(path);
		}
		else if ("Microsoft Exchange Mail (MAPI)".equals(backupSetType))
		{
			applyExchangeMapiSelection(path);
		}
		else
		{
			applyFileSelection(path);
		}

	}

	private final void applySqlServerSelection(String path)
	{
		// One toggle of a node, chosen by its (partial, selected) state. All the apply…Selection
		// methods share this four-way shape, with type-specific listing in the
		// partial-and-selected case.
		boolean isSelected = isSelected(path);
		boolean isPartialSelected = isPartiallySelected(path);

		// unselected add to selectedPaths
		if (isPartialSelected == false && isSelected == false)
		{
			boolean exist = false;
			// This uses exact equals, case-sensitive even on Windows, whereas the next branch uses
			// indexOfPath. A matching deselection is dropped instead of adding a selection, so
			// re-checking an excluded child just lifts the exclusion.
			for (int i = 0; i < deselectedPaths.size(); i++)
			{
				String deselectedPath = (String) deselectedPaths.get(i);
				if (path.equals(deselectedPath))
				{
					deselectedPaths.remove(i);
					exist = true;
					break;
				}
			}

			if (exist == false)
				selectedPaths.add(path);
		}
		// Entire folder is selected add to deselectedPaths
		else if (isPartialSelected == false && isSelected == true)
		{
			// An exact entry for path is removed; otherwise path is selected through an ancestor,
			// and a deselection is added to cut it out.
			int found = indexOfPath(selectedPaths, path);
			if (found != -1)
				selectedPaths.remove(found);
			else
				deselectedPaths.add(path);
		}
		// selectedPaths contains certain selections inside this folder
		else if (isPartialSelected == true && isSelected == false)
		{
			String selectedPath;
			for (int i = 0; i < selectedPaths.size(); i++)
			{
				selectedPath = (String) selectedPaths.get(i);
				// Matches path itself, or entries below it at a separator boundary. The
				// equal-length test covers path itself, and the charAt check requires the next
				// character to be the separator.
				if (startsWithPath(selectedPath, path)
								&& selectedPath.length() >= path.length()
								&& (selectedPath.length() > path.length() == false || selectedPath.charAt(path.length()) == File.separatorChar))
				{
					selectedPaths.remove(i);
					i--;
				}
			}

			for (int i = 0; i < deselectedPaths.size(); i++)
			{
				selectedPath = (String) deselectedPaths.get(i);
				if (startsWithPath(selectedPath, path)
								&& selectedPath.length() >= path.length()
								&& (selectedPath.length() > path.length() == false || selectedPath.charAt(path.length()) == File.separatorChar))
				{
					deselectedPaths.remove(i);
					i--;
				}
			}

			// After the clearing, path may still be selected through an ancestor entry. The
			// deselection added here stops that, so the node ends up fully unselected.
			if (isSelected(path))
				deselectedPaths.add(path);
		}
		else if (isPartialSelected == true && isSelected == true)
		{
			try
			{
				SqlServerBackup instance = new SqlServerBackup();

				// A path with no separator is the top node. Every instance is listed, and each is
				// added as the type name, a separator and the instance name. An instance that was
				// already deselected just loses that deselection.
				if (path.indexOf(File.separator) == -1)
				{
					ArrayList instances = instance.listInstances(getUserName(), getPassword());

					Iterator iter = instances.iterator();

					while (iter.hasNext())
					{
						String instanceName = (String) iter.next();

						String instancePath = "Microsoft SQL Server" + File.separator + instanceName;

						int found = indexOfPath(deselectedPaths, instancePath);
						if (found != -1)
						{
							deselectedPaths.remove(found);
						}
						else
						{
							selectedPaths.add(instancePath);
						}
					}
				}
				else
				{
					String sqlInstance;
					sqlInstance = StringUtil.trimLeading(path, "Microsoft SQL Server" + File.separator);
					sqlInstance = StringUtil.trimTrailing(sqlInstance, File.separator);
					String dbName;

					// When the remainder after the type prefix still holds a separator, the
					// databases of that remainder are listed, and each becomes an explicit
					// selection or has its deselection lifted.
					if (sqlInstance.indexOf(File.separator) != -1)
					{
						ArrayList sqldbs = new ArrayList();
						sqldbs = instance.listDatabases(getUserName(), getPassword(), sqlInstance);
						for (Iterator iter = sqldbs.iterator(); iter.hasNext();)
						{
							Object o = iter.next();

							if (o instanceof SQLServerMgr.SQLDataBase == true)
							{
								dbName = ((SQLServerMgr.SQLDataBase) o).getDataBaseName();
								// tempdb is never added as an explicit selection.
								if ("tempdb".equals(dbName))
									continue;
								String dbPath = "Microsoft SQL Server" + File.separator + sqlInstance
												+ File.separator + dbName;

								int found = indexOfPath(deselectedPaths, dbPath);
								if (found != -1)
								{
									deselectedPaths.remove(found);
								}
								else
								{
									selectedPaths.add(dbPath);
								}
							}
						}
					}
					else
					{
						// Otherwise only path's own entry is removed, and the method returns
						// before the longest-parent step below.
						selectedPaths.remove(path);
						return;
					}
				}

				// remove(Object) drops the first entry equal to path, compared exactly, and does
				// nothing when there is none.
				selectedPaths.remove(path);
			}
			catch (Exception ex)
			{
				return;
			}

			// This step is skipped when the listing throws; the exception is swallowed and the
			// selection is left as it was.
			if (getLongestSelectedParent(path).length() == path.length())
				selectedPaths.remove(path);
			else
				deselectedPaths.add(path);
		}
	}

	private final void applyExchangeServerSelection(String path)
	{
		// Same four-way toggle as applySqlServerSelection. In the partial-and-selected case the
		// children come from the server's node listing of the relative path.
		boolean isSelected = isSelected(path);
		boolean isPartialSelected = isPartiallySelected(path);

		// unselected add to selectedPaths
		if (isPartialSelected == false && isSelected == false)
		{
			boolean exist = false;
			for (int i = 0; i < deselectedPaths.size(); i++)
			{
				String deselectedPath = (String) deselectedPaths.get(i);
				if (path.equals(deselectedPath))
				{
					deselectedPaths.remove(i);
					exist = true;
					break;
				}
			}

			if (exist == false)
				selectedPaths.add(path);
		}
		// Entire folder is selected add to deselectedPaths
		else if (isPartialSelected == false && isSelected == true)
		{
			int found = indexOfPath(selectedPaths, path);
			if (found != -1)
				selectedPaths.remove(found);
			else
				deselectedPaths.add(path);
		}
		// selectedPaths contains certain selections inside this folder
		else if (isPartialSelected == true && isSelected == false)
		{
			String selectedPath;
			for (int i = 0; i < selectedPaths.size(); i++)
			{
				selectedPath = (String) selectedPaths.get(i);
				if (startsWithPath(selectedPath, path)
								&& selectedPath.length() >= path.length()
								&& (selectedPath.length() > path.length() == false || selectedPath.charAt(path.length()) == File.separatorChar))
				{
					selectedPaths.remove(i);
					i--;
				}
			}

			for (int i = 0; i < deselectedPaths.size(); i++)
			{
				selectedPath = (String) deselectedPaths.get(i);
				if (startsWithPath(selectedPath, path)
								&& selectedPath.length() >= path.length()
								&& (selectedPath.length() > path.length() == false || selectedPath.charAt(path.length()) == File.separatorChar))
				{
					deselectedPaths.remove(i);
					i--;
				}
			}

			if (isSelected(path))
				deselectedPaths.add(path);
		}
		else if (isPartialSelected == true && isSelected == true)
		{
			try
			{
				// The relative path is path without the type prefix and its leading separator.
				// Each node name is then joined back onto the prefix and the relative path to form
				// the child's tree path.
				String relativePath = StringUtil.trimLeading(path, "Microsoft Exchange Server");
				relativePath = StringUtil.trimLeading(relativePath, File.separator);

				MSExchangeBackupManager exchangeBackupManager = MSExchangeBackupManager.getInstance(new MSExchangeBackupEvent());
				Collection nodes = exchangeBackupManager.list(relativePath);
				for (Iterator iter = nodes.iterator(); iter.hasNext();)
				{
					MSExchangeBackupManager.Node node = (MSExchangeBackupManager.Node) iter.next();
					String newpath = "Microsoft Exchange Server" + File.separator + relativePath
									+ File.separator + node.getName();

					int found = indexOfPath(deselectedPaths, newpath);
					if (found != -1)
					{
						deselectedPaths.remove(found);
					}
					else
					{
						selectedPaths.add(newpath);
					}
				}

				// An equal length means path has its own selection entry, which is removed;
				// otherwise path is selected through an ancestor and gets a deselection. Any
				// exception ends the toggle silently, keeping any changes made before it.
				if (getLongestSelectedParent(path).length() == path.length())
					selectedPaths.remove(path);
				else
					deselectedPaths.add(path);
			}
			catch (Exception ex)
			{
			}
		}
	}

	private final void applyLotusDominoSelection(String path)
	{
		// Same four-way toggle as applySqlServerSelection. The children are the files that the
		// data-directory manager lists under the relative path.
		boolean isSelected = isSelected(path);
		boolean isPartialSelected = isPartiallySelected(path);

		// unselected add to selectedPaths
		if (isPartialSelected == false && isSelected == false)
		{
			boolean exist = false;
			for (int i = 0; i < deselectedPaths.size(); i++)
			{
				String deselectedPath = (String) deselectedPaths.get(i);
				if (path.equals(deselectedPath))
				{
					deselectedPaths.remove(i);
					exist = true;
					break;
				}
			}

			if (exist == false)
				selectedPaths.add(path);
		}
		// Entire folder is selected add to deselectedPaths
		else if (isPartialSelected == false && isSelected == true)
		{
			int found = indexOfPath(selectedPaths, path);
			if (found != -1)
				selectedPaths.remove(found);
			else
				deselectedPaths.add(path);
		}
		// selectedPaths contains certain selections inside this folder
		else if (isPartialSelected == true && isSelected == false)
		{
			String selectedPath;
			for (int i = 0; i < selectedPaths.size(); i++)
			{
				selectedPath = (String) selectedPaths.get(i);
				if (startsWithPath(selectedPath, path)
								&& selectedPath.length() >= path.length()
								&& (selectedPath.length() > path.length() == false || selectedPath.charAt(path.length()) == File.separatorChar))
				{
					selectedPaths.remove(i);
					i--;
				}
			}

			for (int i = 0; i < deselectedPaths.size(); i++)
			{
				selectedPath = (String) deselectedPaths.get(i);
				if (startsWithPath(selectedPath, path)
								&& selectedPath.length() >= path.length()
								&& (selectedPath.length() > path.length() == false || selectedPath.charAt(path.length()) == File.separatorChar))
				{
					deselectedPaths.remove(i);
					i--;
				}
			}

			if (isSelected(path))
				deselectedPaths.add(path);
		}
		else if (isPartialSelected == true && isSelected == true)
		{
			try
			{
				// list all lotus files under the path
				LotusBackupManager lotusManager = LotusBackupManager.getDominoManager(this.getDataPath(),
								obcConfig.getCanonicalDir().getCanonicalPath());
				String relativePath = StringUtil.trimLeading(path, DominoBackupManager.LOTUS_DATA_DIR_NAME);
				relativePath = StringUtil.trimLeading(relativePath, File.separator);
				LotusFile[] lotusFiles = lotusManager.listFiles(relativePath);

				String newpath = "";
				// A null array from listFiles adds nothing. Each child path is the data
				// directory's tree name, a separator and the file's relative path.
				for (int i = 0; lotusFiles != null && i < lotusFiles.length; i++)
				{
					newpath = DominoBackupManager.LOTUS_DATA_DIR_NAME + File.separator
									+ lotusFiles[i].getRelativeFilePath();

					int found = indexOfPath(deselectedPaths, newpath);
					if (found != -1)
					{
						deselectedPaths.remove(found);
					}
					else
					{
						selectedPaths.add(newpath);
					}
				}

				if (getLongestSelectedParent(path).length() == path.length())
					selectedPaths.remove(path);
				else
					deselectedPaths.add(path);
			}
			catch (Exception lue)
			{
			}
		}
	}

	private final void applyLotusNotesSelection(String path)
	{
		// Mirrors applyLotusDominoSelection, but uses the notes manager and
		// LotusNotesBackup2.DATA_DIR_PATH as the tree prefix.
		boolean isSelected = isSelected(path);
		boolean isPartialSelected = isPartiallySelected(path);

		// unselected add to selectedPaths
		if (isPartialSelected == false && isSelected == false)
		{
			boolean exist = false;
			for (int i = 0; i < deselectedPaths.size(); i++)
			{
				String deselectedPath = (String) deselectedPaths.get(i);
				if (path.equals(deselectedPath))
				{
					deselectedPaths.remove(i);
					exist = true;
					break;
				}
			}

			if (exist == false)
				selectedPaths.add(path);
		}
		// Entire folder is selected add to deselectedPaths
		else if (isPartialSelected == false && isSelected == true)
		{
			int found = indexOfPath(selectedPaths, path);
			if (found != -1)
				selectedPaths.remove(found);
			else
				deselectedPaths.add(path);
		}
		// selectedPaths contains certain selections inside this folder
		else if (isPartialSelected == true && isSelected == false)
		{
			String selectedPath;
			for (int i = 0; i < selectedPaths.size(); i++)
			{
				selectedPath = (String) selectedPaths.get(i);
				if (startsWithPath(selectedPath, path)
								&& selectedPath.length() >= path.length()
								&& (selectedPath.length() > path.length() == false || selectedPath.charAt(path.length()) == File.separatorChar))
				{
					selectedPaths.remove(i);
					i--;
				}
			}

			for (int i = 0; i < deselectedPaths.size(); i++)
			{
				selectedPath = (String) deselectedPaths.get(i);
				if (startsWithPath(selectedPath, path)
								&& selectedPath.length() >= path.length()
								&& (selectedPath.length() > path.length() == false || selectedPath.charAt(path.length()) == File.separatorChar))
				{
					deselectedPaths.remove(i);
					i--;
				}
			}

			if (isSelected(path))
				deselectedPaths.add(path);
		}
		else if (isPartialSelected == true && isSelected == true)
		{
			try
			{
				// list all lotus files under the path
				LotusBackupManager lotusManager = LotusBackupManager.getNotesManager(this.getDataPath(),
								obcConfig.getCanonicalDir().getCanonicalPath());
				String relativePath = StringUtil.trimLeading(path, LotusNotesBackup2.DATA_DIR_PATH);
				relativePath = StringUtil.trimLeading(relativePath, File.separator);
				LotusFile[] lotusFiles = lotusManager.listFiles(relativePath);

				String newpath = "";
				for (int i = 0; lotusFiles != null && i < lotusFiles.length; i++)
				{
					newpath = LotusNotesBackup2.DATA_DIR_PATH + File.separator
									+ lotusFiles[i].getRelativeFilePath();

					int found = indexOfPath(deselectedPaths, newpath);
					if (found != -1)
					{
						deselectedPaths.remove(found);
					}
					else
					{
						selectedPaths.add(newpath);
					}
				}

				if (getLongestSelectedParent(path).length() == path.length())
					selectedPaths.remove(path);
				else
					deselectedPaths.add(path);
			}
			catch (Exception lue)
			{
			}
		}
	}

	/**
	 * update tree selection for a MySQL backupset
	 */
	private final void applyMySqlSelection(String path)
	{
		// Same four-way toggle. In the partial-and-selected case, the databases listed are all of
		// the server's databases, not only those under path.
		boolean isSelected = isSelected(path);
		boolean isPartialSelected = isPartiallySelected(path);

		// unselected add to selectedPaths
		if (isPartialSelected == false && isSelected == false)
		{
			boolean exist = false;
			for (int i = 0; i < deselectedPaths.size(); i++)
			{
				String deselectedPath = (String) deselectedPaths.get(i);
				if (path.equals(deselectedPath))
				{
					deselectedPaths.remove(i);
					exist = true;
					break;
				}
			}

			if (exist == false)
				selectedPaths.add(path);
		}
		// Entire folder is selected add to deselectedPaths
		else if (isPartialSelected == false && isSelected == true)
		{
			int found = indexOfPath(selectedPaths, path);
			if (found != -1)
				selectedPaths.remove(found);
			else
				deselectedPaths.add(path);
		}
		// selectedPaths contains certain selections inside this folder
		else if (isPartialSelected == true && isSelected == false)
		{
			String selectedPath;
			for (int i = 0; i < selectedPaths.size(); i++)
			{
				selectedPath = (String) selectedPaths.get(i);
				if (startsWithPath(selectedPath, path)
								&& selectedPath.length() >= path.length()
								&& (selectedPath.length() > path.length() == false || selectedPath.charAt(path.length()) == File.separatorChar))
				{
					selectedPaths.remove(i);
					i--;
				}
			}

			for (int i = 0; i < deselectedPaths.size(); i++)
			{
				selectedPath = (String) deselectedPaths.get(i);
				if (startsWithPath(selectedPath, path)
								&& selectedPath.length() >= path.length()
								&& (selectedPath.length() > path.length() == false || selectedPath.charAt(path.length()) == File.separatorChar))
				{
					deselectedPaths.remove(i);
					i--;
				}
			}

			if (isSelected(path))
				deselectedPaths.add(path);
		}
		else if (isPartialSelected == true && isSelected == true)
		{
			String mysqlUser = this.getUserName();
			String mysqlPwd = this.getPassword();
			String mysqlHost = this.getHostName();

			// The working location passed to the dump helper is the backup destination joined with
			// sessionId. getBackupDestination fills in the temp directory if the destination is
			// empty.
			String backupPath = new File(new File(this.getBackupDestination()),
							this.getSessionId()).getAbsolutePath();
			try
			{
				MySqlDumpBackup mySqlBackup = new MySqlDumpBackup(mysqlHost, mysqlUser, mysqlPwd,
								backupPath, 0L, this, new BackupSetEvent());
				ArrayList databases = mySqlBackup.listDatabases();

				for (Iterator iter = databases.iterator(); iter.hasNext();)
				{
					String dbName = (String) iter.next();
					String newpath = "MySQL" + File.separator + dbName;

					int found = indexOfPath(deselectedPaths, newpath);
					if (found != -1)
					{
						deselectedPaths.remove(found);
					}
					else
					{
						selectedPaths.add(newpath);
					}
				}
				// Only path's own entry is removed here. This branch has no longest-parent step,
				// so path is never deselected.
				selectedPaths.remove(path);
			}
			catch (Exception ex)
			{
			}
		}
	}

	private final void applyOracleSelection(String path)
	{
		// Same four-way toggle for the first two states. The other two states handle the selection
		// lists differently.
		boolean isSelected = isSelected(path);
		boolean isPartialSelected = isPartiallySelected(path);

		// unselected add to selectedPaths
		if (isPartialSelected == false && isSelected == false)
		{
			boolean exist = false;
			for (int i = 0; i < deselectedPaths.size(); i++)
			{
				String deselectedPath = (String) deselectedPaths.get(i);
				if (path.equals(deselectedPath))
				{
					deselectedPaths.remove(i);
					exist = true;
					break;
				}
			}

			if (exist == false)
				selectedPaths.add(path);
		}
		// Entire folder is selected add to deselectedPaths
		else if (isPartialSelected == false && isSelected == true)
		{
			int found = indexOfPath(selectedPaths, path);
			if (found != -1)
				selectedPaths.remove(found);
			else
				deselectedPaths.add(path);
		}
		// selectedPaths contains certain selections inside this folder
		else if (isPartialSelected == true && isSelected == false)
		{
			// Clears both lists entirely: every selection and deselection in the set, not only
			// those below path.
			selectedPaths.clear();
			deselectedPaths.clear();
		}
		else if (isPartialSelected == true && isSelected == true)
		{
			// Connection values come from fields with other names: instanceName is read as
			// sqlPlusHome, hostNameValue as sid and targetPath as tnsName.
			String userName = this.getUserName();
			String password = this.getPassword();
			String sqlPlusHome = this.getInstanceName();
			String sid = this.getHostNameValue();
			String tnsName = this.getTargetPath();
			int port = this.getInterval();
			String tempDir = new File(new File(this.getBackupDestination()), this.getSessionId()).getAbsolutePath();
			try
			{
				DatabaseBackupRunner runner = new DatabaseBackupRunner(this.obcConfig, sqlPlusHome, sid, tnsName, userName, password, tempDir);
				ArrayList databases = runner.listDatabases();

				for (Iterator iter = databases.iterator(); iter.hasNext();)
				{
					String dbName = (String) iter.next();
					String newpath = "Oracle Database Server" + File.separator + dbName;
					int found = indexOfPath(deselectedPaths, newpath);
					if (found != -1)
					{
						deselectedPaths.remove(found);
					}
					else
					{
						selectedPaths.add(newpath);
					}
				}
				selectedPaths.remove(path);
			}
			catch (Exception ex)
			{
			}
		}
	}

	// toggles the selection of a plain file or folder
	private final void applyFileSelection(String path)
	{
		File file = new File(path);
		String pathTemp;
		// With ObcConfig.DEBUG set, the lookup in the unselected branch compares lower-cased
		// strings. pathTemp also feeds the prefix tests of the partial-and-unselected branch.
		if (ObcConfig.DEBUG)
		{
			pathTemp = path.toLowerCase();
		}
		else
		{
			pathTemp = path;
		}

		boolean isSelected = isSelectedFile(file);
		boolean isPartialSelected = isPartiallySelectedFile(file);

		// unselected add to selectedPaths
		if (isPartialSelected == false && isSelected == false)
		{
			boolean exist = false;
			String deselectedPath;
			for (int i = 0; i < deselectedPaths.size(); i++)
			{
				deselectedPath = (String) deselectedPaths.get(i);
				if (ObcConfig.DEBUG)
				{
					deselectedPath = deselectedPath.toLowerCase();
				}
				if (pathTemp.equals(deselectedPath))
				{
					deselectedPaths.remove(i);
					exist = true;
					break;
				}
			}

			if (exist == false)
				selectedPaths.add(path);
		}
		// Entire folder is selected add to deselectedPaths
		else if (isPartialSelected == false && isSelected == true)
		{
			int found = indexOfPath(selectedPaths, path);
			if (found != -1)
				selectedPaths.remove(found);
			else
				deselectedPaths.add(path);
		}
		// selectedPaths contains certain selections inside this folder
		else if (isPartialSelected == true && isSelected == false)
		{
			String selectedPath;
			for (int i = 0; i < selectedPaths.size(); i++)
			{
				selectedPath = (String) selectedPaths.get(i);
				// Entries at or below path are removed. The parent comparison keeps an entry that
				// only shares path's parent folder without being path itself.
				if (startsWithPath(selectedPath, pathTemp) && selectedPath.length() >= pathTemp.length())
				{
					File selectedFile = new File(selectedPath);
					if (file.equals(selectedFile) || file.getParentFile() == null || selectedFile.getParentFile() == null
									|| !file.getParentFile().equals(selectedFile.getParentFile()))
					{
						selectedPaths.remove(i);
						i--;
					}
				}
			}

			for (int i = 0; i < deselectedPaths.size(); i++)
			{
				selectedPath = (String) deselectedPaths.get(i);
				if (startsWithPath(selectedPath, pathTemp) && selectedPath.length() >= pathTemp.length())
				{
					File selectedFile = new File(selectedPath);
					if (file.equals(selectedFile) || file.getParentFile() == null || selectedFile.getParentFile() == null
									|| !file.getParentFile().equals(selectedFile.getParentFile()))
					{
						deselectedPaths.remove(i);
						i--;
					}
				}
			}

			if (isSelectedFile(file))
				deselectedPaths.add(path);
		}
		else if (isPartialSelected == true && isSelected == true)
		{

			// The children come straight from the filesystem. listFiles returns null for a
			// non-directory or an unreadable folder, which adds no children; path is still dropped
			// or deselected afterwards.
			File[] children = file.listFiles();
			File child;
			String childPath;

			for (int i = 0; children != null && i < children.length; i++)
			{
				child = children[i];
				childPath = child.getPath();

				int found = indexOfPath(deselectedPaths, childPath);
				if (found != -1)
				{
					deselectedPaths.remove(found);
				}
				else
				{
					selectedPaths.add(childPath);
				}
			}

			if (getLongestSelectedParent(path).length() == path.length())
				selectedPaths.remove(path);
			else
				deselectedPaths.add(path);
		}
	}

	/**
	 * Returns the deepest selected entry that is path or an ancestor of path at a separator
	 * boundary, or "" when path isn't selected. Callers compare its length with path's: an equal
	 * length means path has its own entry. Example: with selected ["C:\data", "C:\data\x"], the
	 * path "C:\data\x\y" yields "C:\data\x".
	 */
	private final String getLongestSelectedParent(String path)
	{
		char seperator;
		// The mail type served by applyExchangeMailSelection builds its paths with '/', so that
		// type checks the boundary against '/' whatever the platform separator is.
		if ("Microsoft Exchange Mail".equals(backupSetType))
			seperator = '/';
		else
			seperator = File.separatorChar;
		
		if (isSelected(path) == false)
			return "";
		String longestSelectedParent = "";
		String selectedParent;
		for (int i = 0; i < selectedPaths.size(); i++)
		{
			selectedParent = (String) selectedPaths.get(i);
			// The exact match is case-sensitive and returns at once, ahead of the prefix scan.
			if (path.equals(selectedParent))
			{
				return selectedParent;
			}
			if (startsWithPath(path, selectedParent)
							&& path.length() >= selectedParent.length()
							&& longestSelectedParent.length() < selectedParent.length())
			{
				if (path.length() == selectedParent.length()
								|| path.charAt(selectedParent.length()) == seperator)
				{
					longestSelectedParent = selectedParent;
				}
			}
		}
		return longestSelectedParent;
	}

	/**
	 * get the running file
	 * @return the file
	 */
	public final File getRunningFile()
	{
		// Kept in the per-set IPC directory, so each sessionId has its own marker file.
		return new File(getIpcDirectory(), "running");
	}

	/**
	 * returns the stop file
	 * @return the file
	 */
	public final File getStopFile()
	{
		// Kept in the same per-set IPC directory as the running file.
		return new File(getIpcDirectory(), "stop");
	}

	/**
	 * returns the IPC directory of this backupset
	 * @return the directory
	 */
	public final File getIpcDirectory()
	{
		// Yields <dataDir>/ipc/BackupSet/<sessionId>. Only File objects are built here; no
		// directory is created.
		File dataDir = obcConfig.getDataDir();

		File ipcDir = new File(dataDir, "ipc");
		File backupSetIpcDir = new File(ipcDir, "BackupSet");

		return new File(backupSetIpcDir, sessionId);
	}

	/**
	 * @return the name of the backupset
	 */
	public final String toString()
	{
		return name;
	}

	/**
	 * startsWithPath method, case insensitive for windows platform
	 * @param fullPath
	 * @param subPath
	 * @return boolean value, path starts with
	 */
	private final boolean startsWithPath(String fullPath, String subPath)
	{
		// A character-by-character prefix test followed by isParentPath, so the shorter path must
		// name a real ancestor or the same path. Example: "C:\data2" does not start with
		// "C:\data", because its parent is "C:\".
		if (fullPath == null || subPath == null)
			return false;
		// A longer subPath can never be a prefix, so this returns early. It also protects the
		// index loop below.
		if (subPath.length() > fullPath.length())
			return false;

		char full_[] = fullPath.toCharArray();
		char sub_[] = subPath.toCharArray();
		int fullLength = fullPath.length();
		int subLength = subPath.length();
		for (int i = 0; i < fullLength && i < subLength; i++)
		{
			if (full_[i] != sub_[i])
			{
				if (PlatformFlags.isWindows)
				{
					char c1 = full_[i];
					char c2 = sub_[i];

					// 0x20 is the gap between ASCII upper- and lower-case letters, so only A–Z
					// against a–z is forgiven. Any other differing character, including non-ASCII
					// letters, fails the test.
					if ((c1 + 0x20 == c2) && 'A' <= c1 && c1 <= 'Z' && 'a' <= c2 && c2 <= 'z'
									|| (c2 + 0x20 == c1) && 'A' <= c2 && c2 <= 'Z' && 'a' <= c1
									&& c1 <= 'z')
					{
						continue;
					}
					else
					{
						return false;
					}
				}
				else
				{
					return false;
				}
			}
		}

		// The prefix test alone would accept a sibling whose name merely extends the shorter path;
		// this ancestry check rejects it.
		if (!isParentPath(fullPath, subPath))
			return false;

		return true;
	}

	// temporary checksum file under the delta directory
	public final File getChecksumTempFile()
	{
		// Yields <delta directory>/.delta/obm-chksum.tmp. getDeltaDirectory decides whether that
		// lies under the backup destination or under the IPC directory.
		String checksumTempFileName = "obm-chksum.tmp";
		File deltaDir = getDeltaDirectory();
		return new File(deltaDir, ".delta" + File.separator + checksumTempFileName);
	}

	/**
	 * returns the temporary delta file under the delta directory
	 * @return the file
	 */
	public final File getDeltaTempFile()
	{
		// Sits beside the checksum temp file in the same .delta folder.
		String tempFileName = "obm-delta.tmp";
		File deltaDir = getDeltaDirectory();
		return new File(deltaDir, ".delta" + File.separator + tempFileName);
	}

	/**
	 * clears the selected and deselected paths
	 */
	public final void clearSelection()
	{
		// Clears the lists in place. A list passed in through a setter or the full constructor is
		// emptied for its owner too.
		selectedPaths.clear();
		deselectedPaths.clear();
	}

	/**
	 * set the monthlyRule
	 * @param monthlyRule
	 */
	public final void setMonthlyRule(MonthlyRule monthlyRule)
	{
		this.monthlyRule = monthlyRule;
	}

	/**
	 * set the weekly schedule
	 * @param weeklySchedule
	 */
	public final void setWeeklySchedule(WeeklySchedule weeklySchedule)
	{
		this.weeklySchedule = weeklySchedule;
	}

	/**
	 * return the monthly rule
	 * @return monthlyRule
	 */
	public final MonthlyRule getMonthlyRule()
	{
		return this.monthlyRule;
	}

	/**
	 * return the weekly schedule
	 * @return weeklySchedule
	 */
	public final WeeklySchedule getWeeklySchedule()
	{
		return this.weeklySchedule;
	}

	/**
	 * returns the day of week name, or "D" when none is set
	 * @return the name
	 */
	public final String getDefaultName()
	{
		// Both null and "" give "D", so the destination name always has a value.
		if (dayOfWeekName == null || "".equals(dayOfWeekName))
		{
			return "D";
		}
		else
		{
			return dayOfWeekName;
		}

	}

	/**
	 * set the day of the week name
	 * @param dayOfWeekName
	 */
	public final void setDayOfWeekName(String dayOfWeekName)
	{
		this.dayOfWeekName = dayOfWeekName;
	}

	/**
	 * returns the destination name for today: the monthly name, else the weekly name,
	 * else the default name
	 * @return the name
	 */
	public final String getDefaultDestinationName()
	{
		try
		{
			// Monthly names take priority over weekly names, which take priority over the default
			// name. Example: weekly "Mon" and monthly "" give "Mon"; weekly "Mon" and monthly "M1"
			// give "M1".
			String dayOfWeek = getDayOfWeekName();
			String dayOfMonth = getDayOfMonthName();

			if ("".equals(dayOfWeek))
			{
				if ("".equals(dayOfMonth))
				{
					return this.getDefaultName();
				}
				else
				{
					return dayOfMonth;
				}
			}
			else
			{
				if ("".equals(dayOfMonth))
				{
					return dayOfWeek;
				}
				else
				{
					return dayOfMonth;
				}
			}

		}
		catch (Exception e)
		{
			// Any exception, from either lookup, gives the default name instead of failing the
			// caller.
			return this.getDefaultName();
		}

	}

	/**
	 * returns the monthly rule's name for today's day of month
	 * @return Name of the day
	 */
	private final String getDayOfMonthName()
	{
		Calendar calendar = Calendar.getInstance();
		// Calendar.DATE is the day of the month, 1 to 31, in the default time zone.
		return this.getMonthlyRule().matchesDay(calendar.get(Calendar.DATE));
	}

	/**
	 * returns the weekly schedule's name for today's day of week
	 * @return Name of the day
	 */
	private final String getDayOfWeekName()
	{
		Calendar calendar = Calendar.getInstance();
		// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives an
		// index from 0 to 6 with Sunday at 0.
		return this.getWeeklySchedule().getDay(calendar.get(Calendar.DAY_OF_WEEK) - 1);
	}

	/**
	 * update tree selection for an Exchange mail backupset
	 */
	private final void applyExchangeMailSelection(String path)
	{
		// This mail type builds its paths with '/', so the boundary checks below use '/' instead
		// of File.separatorChar.
		char seperator = '/';
		boolean isSelected = isSelected(path);
		boolean isPartialSelected = isPartiallySelected(path);

		// unselected add to selectedPaths
		if (isPartialSelected == false && isSelected == false)
		{
			boolean exist = false;
			for (int i = 0; i < deselectedPaths.size(); i++)
			{
				String deselectedPath = (String) deselectedPaths.get(i);
				if (path.equals(deselectedPath))
				{
					deselectedPaths.remove(i);
					exist = true;
					break;
				}
			}

			if (exist == false)
				selectedPaths.add(path);
		}
		// Entire folder is selected add to deselectedPaths
		else if (isPartialSelected == false && isSelected == true)
		{
			int found = indexOfPath(selectedPaths, path);
			if (found != -1)
				selectedPaths.remove(found);
			else
				deselectedPaths.add(path);
		}
		// selectedPaths contains certain selections inside this folder
		else if (isPartialSelected == true && isSelected == false)
		{
			String selectedPath;
			for (int i = 0; i < selectedPaths.size(); i++)
			{
				selectedPath = (String) selectedPaths.get(i);
				if (startsWithPath(selectedPath, path)
								&& selectedPath.length() >= path.length())
				{
					// The node itself is removed, and so is anything whose next character after
					// path is '/'.
					if (selectedPath.length() > path.length() == false || selectedPath.charAt(path.length()) == seperator)
					{
						selectedPaths.remove(i);
						i--;
					}
				}
			}

			for (int i = 0; i < deselectedPaths.size(); i++)
			{
				selectedPath = (String) deselectedPaths.get(i);
				if (startsWithPath(selectedPath, path)
								&& selectedPath.length() >= path.length()
								&& (selectedPath.length() > path.length() == false || selectedPath.charAt(path.length()) == seperator))
				{
					deselectedPaths.remove(i);
					i--;
				}
			}

			if (isSelected(path))
				deselectedPaths.add(path);
		}
		else if (isPartialSelected == true && isSelected == true)
		{
			try
			{
				MSExchangeMessageBackupManager msExMessManager = MSExchangeMessageBackupManager.getInstance(new MSExchangeMessageBackupEvent());
				// Nodes are listed under path itself, and each node supplies its own full path, so
				// no prefix is rebuilt here.
				Collection nodes = msExMessManager.list(path);

				for (Iterator iter = nodes.iterator(); iter.hasNext();)
				{
					ExMessageNodes.Node node = (ExMessageNodes.Node) iter.next();
					String newpath = node.getPath();

					int found = indexOfPath(deselectedPaths, newpath);
					if (found != -1)
					{
						deselectedPaths.remove(found);
					}
					else
					{
						selectedPaths.add(newpath);
					}
				}

				if (getLongestSelectedParent(path).length() == path.length())
					selectedPaths.remove(path);
				else
					deselectedPaths.add(path);
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * update tree selection for an Exchange mail (MAPI) backupset
	 */
	private final void applyExchangeMapiSelection(String path)
	{
		// The separator is fixed as '\' for this mail type, whatever platform the code runs on.
		char seperator = '\\';
		boolean isSelected = isSelected(path);
		boolean isPartialSelected = isPartiallySelected(path);

		// unselected add to selectedPaths
		if (isPartialSelected == false && isSelected == false)
		{
			boolean exist = false;
			for (int i = 0; i < deselectedPaths.size(); i++)
			{
				String deselectedPath = (String) deselectedPaths.get(i);
				if (path.equals(deselectedPath))
				{
					deselectedPaths.remove(i);
					exist = true;
					break;
				}
			}

			if (exist == false)
				selectedPaths.add(path);
		}
		// Entire folder is selected add to deselectedPaths
		else if (isPartialSelected == false && isSelected == true)
		{
			int found = indexOfPath(selectedPaths, path);
			if (found != -1)
				selectedPaths.remove(found);
			else
				deselectedPaths.add(path);
		}
		// selectedPaths contains certain selections inside this folder
		else if (isPartialSelected == true && isSelected == false)
		{
			String selectedPath;
			for (int i = 0; i < selectedPaths.size(); i++)
			{
				selectedPath = (String) selectedPaths.get(i);
				if (startsWithPath(selectedPath, path)
								&& selectedPath.length() >= path.length()
								&& (selectedPath.length() > path.length() == false || selectedPath.charAt(path.length()) == seperator))
				{
					selectedPaths.remove(i);
					i--;
				}
			}

			for (int i = 0; i < deselectedPaths.size(); i++)
			{
				selectedPath = (String) deselectedPaths.get(i);
				if (startsWithPath(selectedPath, path)
								&& selectedPath.length() >= path.length()
								&& (selectedPath.length() > path.length() == false || selectedPath.charAt(path.length()) == seperator))
				{
					deselectedPaths.remove(i);
					i--;
				}
			}

			if (isSelected(path))
				deselectedPaths.add(path);
		}
		else if (isPartialSelected == true && isSelected == true)
		{
			MAPIExMessageBackupManager mapiExMessManager = null;
			try
			{
				String EMAIL_BACKUP = path;
				mapiExMessManager = ExchangeBackupFactory.getExchangeManager();
				new MAPINodes();
				MAPINodes.MAPINode node;
				// The listing is taken directly under path. Each node's own path becomes the child
				// entry, as in applyExchangeMailSelection.
				Collection nodes = mapiExMessManager.list(EMAIL_BACKUP);

				for (Iterator iter = nodes.iterator(); iter.hasNext();)
				{
					node = (MAPINodes.MAPINode) iter.next();
					String newpath = node.getPath();

					int found = indexOfPath(deselectedPaths, newpath);
					if (found != -1)
					{
						deselectedPaths.remove(found);
					}
					else
					{
						selectedPaths.add(newpath);
					}
				}

				if (getLongestSelectedParent(path).length() == path.length())
					selectedPaths.remove(path);
				else
					deselectedPaths.add(path);
			}
			catch (MSExMessageExpt ex)
			{
				Log.debugMethod("BackupSet", "Request Generator", "Restart MAPI Session");

				// retry with a refreshed session, at most 3 times
				try
				{
					// On a MAPI error the session is refreshed and the whole toggle runs again,
					// re-reading the state. Because mapiRetryCount is never reset, the three
					// retries are shared by every toggle over the life of this instance.
					if (mapiRetryCount < 3)
					{
						if (mapiExMessManager != null)
							mapiExMessManager.refreshSession();
						mapiRetryCount++;
						applyExchangeMapiSelection(path);
					}
				}
				catch (Exception ignored)
				{

				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Returns the MAPI mailboxes that are selected or partially selected
	 */
	public final ArrayList getMapiUsers() throws MSExMessageExpt, MSExMessageExpt.ExchangeNotInstalled, MSExMessageExpt.UnableToLoadLibrary
	{
		// Returns an empty list for other set types before touching the mail manager. A mailbox
		// qualifies when its own path is selected or partially selected.
		MAPINodes.MAPINode mailBoxNode = null;
		ArrayList users = new ArrayList();
		if (!this.backupSetType.equals("Microsoft Exchange Mail (MAPI)")) return users;

		MAPIExMessageBackupManager exchangeManager = ExchangeBackupFactory.getExchangeManager();
		Collection mailBoxes = exchangeManager.getAllUsers();

		for (Iterator iter = mailBoxes.iterator(); iter.hasNext();)
		{
			mailBoxNode = (MAPINodes.MAPINode) iter.next();
			String path = mailBoxNode.getPath();
			boolean isSelected = isSelected(path);
			boolean isPartialSelected = isPartiallySelected(path);

			if (isPartialSelected || isSelected)
			{
				users.add(mailBoxNode);
			}

		}

		return users;

	}

	/**
	 * The retry count and the last-run figures are plain bookkeeping: equals ignores them and
	 * clone leaves them at their defaults.
	 */
	public final int getRetryCount()
	{
		return retryCount;
	}

	public final void setRetryCount(int retryCount)
	{
		this.retryCount = retryCount;
	}

	public final long getLastBackupTime()
	{
		return lastBackupTime;
	}

	public final void setLastBackupTime(long lastBackupTime)
	{
		this.lastBackupTime = lastBackupTime;
	}

	public final long getLastRunId()
	{
		return lastRunId;
	}

	public final void setLastRunId(long lastRunId)
	{
		this.lastRunId = lastRunId;
	}

	public final long getLastRunTime()
	{
		return lastRunTime;
	}

	public final void setLastRunTime(long lastRunTime)
	{
		this.lastRunTime = lastRunTime;
	}

	public final int getLastCount()
	{
		return lastCount;
	}

	public final void setLastCount(int lastCount)
	{
		this.lastCount = lastCount;
	}

	public final long getLastSize()
	{
		return lastSize;
	}

	public final void setLastSize(long lastSize)
	{
		this.lastSize = lastSize;
	}

	/**
	 * return the encoded name of this backupset
	 * @return this.encodedName
	 */
	public final String getEncodedName()
	{
		return this.encodedName;
	}

	/**
	 * set encodedNameLocal
	 * @param encodedNameLocal
	 */
	public final void setEncodedNameLocal(boolean encodedNameLocal)
	{
		this.encodedNameLocal = encodedNameLocal;
	}

	/**
	 * whether the encoded name refers to the local host
	 * @return encodedNameLocal
	 */
	public final boolean isEncodedNameLocal()
	{
		return this.encodedNameLocal;
	}

	/**
	 * Return index of object in arraylist; case insensitive on Windows
	 * @param al
	 * @param obj
	 */
	public final int indexOfPath(ArrayList al, Object obj)
	{
		// On Windows the comparison ignores case, so "c:\Data" finds "C:\data", and a null obj
		// finds the first null element. Elsewhere this is List.indexOf with exact equals. Elements
		// must be Strings for the Windows branch.
		if (PlatformFlags.isWindows)
		{
			if (obj == null)
			{
				for (int i = 0; i < al.size(); i++)
				{
					if (al.get(i) == null)
					{
						return i;
					}
				}
			}
			else
			{
				for (int i = 0; i < al.size(); i++)
				{
					if (((String) obj).equalsIgnoreCase((String) al.get(i)))
					{
						return i;
					}
				}
			}
			return -1;
		}
		else
		{
			return al.indexOf(obj);
		}
	}

	/**
	 * Method getDeltaDirectory Folder path to .delta
	 * @return
	 */
	public final File getDeltaDirectory()
	{
		// The IPC directory is used when the destination is exactly the IPC directory's parent,
		// <dataDir>/ipc/BackupSet. Otherwise the result is <destination>/BackupSet/<sessionId>
		// when the destination's root exists, and the IPC directory when it does not.
		File backupDest = new File(this.getBackupDestination());
		if (getIpcDirectory().getParentFile().equals(backupDest))
		{
			return this.getIpcDirectory();
		}
		else
		{
			if (this.isRootAccessible(backupDest.getAbsolutePath()))
			{
				File backupSet = new File(backupDest, "BackupSet");
				return new File(backupSet, this.sessionId);
			}
			else
			{
				return this.getIpcDirectory();
			}
		}
	}

	public final boolean isWritableDirectory(File f)
	{
		// Creates f with mkdirs, writes one byte to Test.tmp, then closes and deletes the file in
		// the finally block. Any IOException gives false. Directories that mkdirs created stay
		// behind even when the result is false.
		File testf = new File(f, "Test.tmp");
		try
		{
			f.mkdirs();
			OutputStream out = new FileOutputStream(testf);
			try
			{
				out.write(1);
			}
			finally
			{
				out.close();
				testf.delete();
			}
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public final boolean isRootAccessible(String path)
	{
		// A path starting with "/" is always treated as accessible, without touching the disk.
		if (path.startsWith("/"))
			return true;

		String[] s = StringUtil.split(path, File.separator);
		if (path.startsWith("\\\\"))
		{
			// A "\\" path is checked at the prefix rebuilt from its third and fourth split tokens.
			// Any other path is checked at its first token, such as "C:" from "C:\data".
			String uncPath = "\\\\" + s[2] + File.separator + s[3];
			File f = new File(uncPath);
			return f.exists();
		}
		else
		{
			File root = new File(s[0]);
			return root.exists();
		}
	}

	// check whether parentPath equals childPath or is one of its ancestors
	public final boolean isParentPath(String childPath, String parentPath)
	{
		// Equal strings return true at once. Otherwise the method walks child's parents, compared
		// with File.equals. Example: ("C:\a\b", "C:\a") is true, ("C:\ab", "C:\a") is false.
		if (childPath.equals(parentPath))
			return true;

		File parent = new File(childPath).getParentFile();
		File match = new File(parentPath);

		while (parent != null)
		{
			if (parent.equals(match))
				return true;
			parent = parent.getParentFile();
		}
		return false;
	}

	public final boolean isPathRelevant(String path)
	{
		// For the two types listed, SystemState.bkf is relevant exactly when the raw
		// systemStateOrBackup flag is set. Any other type falls through to the selection checks,
		// even for that name.
		if (path.equals("SystemState.bkf"))
		{
			if ("System State".equals(this.getBackupSetType())
							|| "Microsoft Exchange Server".equals(this.getBackupSetType()))
				return this.systemStateOrBackup;
		}
		return this.isPartiallySelected(path) || this.isSelected(path);
	}

	/**
	 * return the enabledFlag
	 * @return enabledFlag
	 */
	public final boolean isEnabledFlag()
	{
		return this.enabledFlag;
	}

	/**
	 * set the enabledFlag
	 * @param enabledFlag
	 */
	public final void setEnabledFlag(boolean enabledFlag)
	{
		this.enabledFlag = enabledFlag;
	}

	public final ToggleValue getToggleValue()
	{
		return this.toggleValue;
	}

	/**
	 * return the descriptionLocal for FILE backupsets; false for other types
	 * @return descriptionLocal
	 */
	public final boolean isFileSourceLocal()
	{
		// The type must be exactly "FILE"; every other type reports false, whatever
		// descriptionLocal holds.
		if (!this.backupSetType.equals("FILE"))
		{
			return false;
		}
		else
		{
			return this.descriptionLocal;
		}

	}

	/**
	 * set the descriptionLocal
	 * @param descriptionLocal
	 */
	public final void setDescriptionLocal(boolean descriptionLocal)
	{
		this.descriptionLocal = descriptionLocal;
	}

	public final String getCdpTypeName()
	{
		return this.cdpType;
	}

	public final void setCdpTypeName(String cdpType)
	{
		this.cdpType = cdpType;
	}

	public final boolean isCdpFlag()
	{
		return this.cdpFlag;
	}

	public final void setCdpFlag(boolean cdpFlag)
	{
		this.cdpFlag = cdpFlag;
	}

	public final void setCustomSources(ArrayList customSources)
	{
		this.customSources = customSources;
	}

	public final ArrayList getCustomSources()
	{
		// Strips null and empty entries in place and returns the live list, just as
		// getSelectedPaths does.
		for (int i = 0; i < customSources.size(); i++)
		{
			String customSource = (String) customSources.get(i);
			if ("".equals(customSource) || customSource == null)
			{
				customSources.remove(i);
				i--;
			}
		}
		return customSources;
	}

	public final void setCustomSourceFilters(ArrayList customSourceFilters)
	{
		this.customSourceFilters = customSourceFilters;
	}

	public final ArrayList getCustomSourceFilters()
	{
		return this.customSourceFilters;
	}

	/**
	 * Passes getPath() through unchanged, together with the event.
	 */
	public final boolean isCdpSelectedFile(File file, BackupSetEvent event)
	{
		String path = file.getPath();
		return isCdpSelected(path, event);
	}

	public final boolean isCdpSelected(String path, BackupSetEvent event)
	{
		// Only local FILE sets take part in CDP; every other set returns false here. With cdpFlag
		// on, the shared system exclusions reject a path before the mode is consulted.
		if ("FILE".equals(this.getBackupSetType()) && this.isFileSourceLocal())
		{
			File file = new File(path);

			if (isCdpFlag())
			{
				ArrayList excludeFilters = getExcludeFilters();
				if (FilterRule.getFilterStatus(excludeFilters, file) == 1)
				{
					return false;
				}
			}

			// "all-volume" accepts everything that customSourceFilters does not exclude.
			// "backup-source" reuses the set's own selection and filters. "custom-source" treats
			// customSources as the selection, with no deselections, and customSourceFilters as its
			// filters.
			if ("all-volume".equals(cdpType))
			{
				if (FilterRule.getFilterStatus(customSourceFilters, file) == 1)
				{
					return false;
				}
				return true;
			}
			else if ("backup-source".equals(cdpType))
			{
				return this.isSelected(path);
			}
			else if ("custom-source".equals(cdpType))
			{
				return this.isSelectedByRules(path, customSources, null, customSourceFilters);
			}
			else
			{
				throw new RuntimeException("[BackupSet.isCDPSelectd] sCDPType '" + cdpType + "' is invalid");
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * return the default cdp exclusion filters, built on first use
	 * 
	 * @return arraylist of filter
	 */
	public static final synchronized ArrayList getExcludeFilters()
	{
		// The list is built once per process, under the class lock. Without windowsUtil the shared
		// list stays empty and is returned as is. Callers receive the live shared list, not a
		// copy.
		if (windowsUtil != null)
		{
			if (excludeFilters.isEmpty())
			{
				addSystemExcludeFilters(excludeFilters);
			}
		}
		return excludeFilters;
	}

	/**
	 * Returns cdpRetention; the method name and the field name differ.
	 */
	public final int getCdpMaxRetry()
	{
		return this.cdpRetention;
	}

	public final void setCdpRetention(int cdpRetention)
	{
		this.cdpRetention = cdpRetention;
	}

	public final int getCdpSchedule()
	{
		return this.cdpSchedule;
	}

	public final void setCdpSchedule(int cdpSchedule)
	{
		this.cdpSchedule = cdpSchedule;
	}

	/**
	 * Uses the config passed in, not this set's own obcConfig, together with the path of this
	 * set's local backup setting.
	 */
	public final String getBackupSetDirectory(ObcConfig obcConfig)
	{
		return buildBackupSetDirectory(obcConfig, getBackupSetting().getPath());
	}

	public static final String buildBackupSetDirectory(ObcConfig obcConfig, String backupSettingPath)
	{
		ConfigurationFile configFile = obcConfig.getConfigStore();
		String dataSrcName = configFile.getHost();
		int index = dataSrcName.indexOf(":");
		if (index != -1)
			dataSrcName = dataSrcName.substring(0, index);
		String userId = configFile.getId();
		return backupSettingPath + File.separator + dataSrcName + File.separator + userId;

	}

	/**
	 * add the default windows exclusion filters for cdp
	 * 
	 * @param excludeFilters
	 * the ArrayList for adding excludeFilter
	 */
	private final static void addSystemExcludeFilters(ArrayList excludeFilters)
	{
		// path
		String Pagefile_sys = "Pagefile.sys";
		String hiberfil_sys = "hiberfil.sys";
		// filename
		String Kaspersky_Lab = "Kaspersky Lab";
		String Microsoft = "Microsoft";
		String Symantec = "Symantec";
		String Avg7 = "Avg7";
		String Avg8 = "Avg8";
		String McAfee = "McAfee";
		String McAfee_com = "McAfee.com";
		String Sophos = "Sophos";
		String tmpFile = "*.tmp";
		String PartFile = "*.part";
		String diskSpaceManager = "System Volume Information";
		String filenameStartWith = "*";
		String cdpPrefix = "CdpExcludeFilter-";

		// Ids come from FilterRule.nextUniqueName on the list built so far, so each rule is added
		// before the next id is drawn. Order: system folders first, then per-drive files and
		// folders, then vendor folders under the shared folder, then pattern rules.
		if (windowsUtil == null) return;

		// system exclude folders reported by Windows
		ArrayList sysExcludeFolders = windowsUtil.getSystemExcludeFolders();
		for (int n = 0; n < sysExcludeFolders.size(); n++)
		{
			String path = (String) sysExcludeFolders.get(n);
			// nextUniqueName is given the list built so far, and each rule is added before the next id
			// is drawn.
			String uid = FilterRule.nextUniqueName(excludeFilters, cdpPrefix);
			FilterRule excludeRule = new ExcludeFilter(uid, path);
			excludeRule.setMatchType("START_WITH");
			excludeRule.getPatterns().add(filenameStartWith);
			excludeFilters.add(excludeRule);
		}

		// root folders of every fixed drive
		ArrayList dripeRoot = getSystemDrives();
		String RecycleBin = getRecycleBinName();
		for (int n = 0; n < dripeRoot.size(); n++)
		{
			// Each drive token, such as "C:", gets a separator appended to form the root, here
			// "C:\". Every per-drive rule is built on that root.
			String drivePath = (String) dripeRoot.get(n) + File.separator;
			String uid = null;
			FilterRule excludeRule = null;

			/* -- exclude "[driveRoot]\pagefile.sys" -- */
			uid = FilterRule.nextUniqueName(excludeFilters, cdpPrefix);
			excludeRule = new ExcludeFilter(uid, drivePath + Pagefile_sys);
			excludeRule.setMatchType("START_WITH");
			excludeRule.getPatterns().add(filenameStartWith);
			excludeRule.setApplyToDirs(false);
			excludeRule.setApplyToFiles(true);
			excludeFilters.add(excludeRule);

			/* -- exclude "[driveRoot]\hiberfil.sys" -- */
			uid = FilterRule.nextUniqueName(excludeFilters, cdpPrefix);
			excludeRule = new ExcludeFilter(uid, drivePath + hiberfil_sys);
			excludeRule.setMatchType("START_WITH");
			excludeRule.setApplyToDirs(false);
			excludeRule.setApplyToFiles(true);
			excludeRule.getPatterns().add(filenameStartWith);
			excludeFilters.add(excludeRule);

			/* -- exclude "[driveRoot]\*.tmp" -- */
			uid = FilterRule.nextUniqueName(excludeFilters, cdpPrefix);
			// The *.tmp and *.part rules use the drive root as their path with END_WITH matching,
			// and apply to files only.
			excludeRule = new ExcludeFilter(uid, drivePath);
			excludeRule.setMatchType("END_WITH");
			excludeRule.getPatterns().add(tmpFile);
			excludeRule.setApplyToDirs(false);
			excludeRule.setApplyToFiles(true);
			excludeFilters.add(excludeRule);

			/* -- exclude "[driveRoot]\*.part" -- */
			uid = FilterRule.nextUniqueName(excludeFilters, cdpPrefix);
			excludeRule = new ExcludeFilter(uid, drivePath);
			excludeRule.setMatchType("END_WITH");
			excludeRule.getPatterns().add(PartFile);
			excludeRule.setApplyToDirs(false);
			excludeRule.setApplyToFiles(true);
			excludeFilters.add(excludeRule);

			/* -- exclude "[driveRoot]\System Volume Information" -- */
			uid = FilterRule.nextUniqueName(excludeFilters, cdpPrefix);
			excludeRule = new ExcludeFilter(uid, drivePath + diskSpaceManager);
			excludeRule.setMatchType("START_WITH");
			excludeRule.getPatterns().add(filenameStartWith);
			excludeRule.setApplyToDirs(true);
			excludeRule.setApplyToFiles(false);
			excludeFilters.add(excludeRule);

			/* -- exclude the recycle bin of the drive -- */
			uid = FilterRule.nextUniqueName(excludeFilters, cdpPrefix);
			excludeRule = new ExcludeFilter(uid, drivePath + RecycleBin);
			excludeRule.setMatchType("START_WITH");
			excludeRule.getPatterns().add(filenameStartWith);
			excludeRule.setApplyToDirs(true);
			excludeRule.setApplyToFiles(false);
			excludeFilters.add(excludeRule);
		}

		/* -- folders of Microsoft and anti-virus vendors under the shared folder -- */
		String CommonAppData = windowsUtil.getSHfolderPath((byte) 35);
		String uid = FilterRule.nextUniqueName(excludeFilters, cdpPrefix);
		FilterRule excludeRule = new ExcludeFilter(uid, CommonAppData + File.separator + Microsoft);
		excludeRule.setMatchType("START_WITH");
		excludeRule.getPatterns().add(filenameStartWith);
		excludeRule.setApplyToDirs(true);
		excludeRule.setApplyToFiles(false);
		excludeFilters.add(excludeRule);

		uid = FilterRule.nextUniqueName(excludeFilters, cdpPrefix);
		excludeRule = new ExcludeFilter(uid, CommonAppData + File.separator + Kaspersky_Lab);
		excludeRule.setMatchType("START_WITH");
		excludeRule.getPatterns().add(filenameStartWith);
		excludeRule.setApplyToDirs(true);
		excludeRule.setApplyToFiles(false);
		excludeFilters.add(excludeRule);

		uid = FilterRule.nextUniqueName(excludeFilters, cdpPrefix);
		excludeRule = new ExcludeFilter(uid, CommonAppData + File.separator + Symantec);
		excludeRule.setMatchType("START_WITH");
		excludeRule.getPatterns().add(filenameStartWith);
		excludeRule.setApplyToDirs(true);
		excludeRule.setApplyToFiles(false);
		excludeFilters.add(excludeRule);

		uid = FilterRule.nextUniqueName(excludeFilters, cdpPrefix);
		excludeRule = new ExcludeFilter(uid, CommonAppData + File.separator + Avg7);
		excludeRule.setMatchType("START_WITH");
		excludeRule.getPatterns().add(filenameStartWith);
		excludeRule.setApplyToDirs(true);
		excludeRule.setApplyToFiles(false);
		excludeFilters.add(excludeRule);

		uid = FilterRule.nextUniqueName(excludeFilters, cdpPrefix);
		excludeRule = new ExcludeFilter(uid, CommonAppData + File.separator + Avg8);
		excludeRule.setMatchType("START_WITH");
		excludeRule.getPatterns().add(filenameStartWith);
		excludeRule.setApplyToDirs(true);
		excludeRule.setApplyToFiles(false);
		excludeFilters.add(excludeRule);

		uid = FilterRule.nextUniqueName(excludeFilters, cdpPrefix);
		excludeRule = new ExcludeFilter(uid, CommonAppData + File.separator + McAfee);
		excludeRule.setMatchType("START_WITH");
		excludeRule.getPatterns().add(filenameStartWith);
		excludeRule.setApplyToDirs(true);
		excludeRule.setApplyToFiles(false);
		excludeFilters.add(excludeRule);

		uid = FilterRule.nextUniqueName(excludeFilters, cdpPrefix);
		excludeRule = new ExcludeFilter(uid, CommonAppData + File.separator + McAfee_com);
		excludeRule.setMatchType("START_WITH");
		excludeRule.getPatterns().add(filenameStartWith);
		excludeRule.setApplyToDirs(true);
		excludeRule.setApplyToFiles(false);
		excludeFilters.add(excludeRule);

		uid = FilterRule.nextUniqueName(excludeFilters, cdpPrefix);
		excludeRule = new ExcludeFilter(uid, CommonAppData + File.separator + Sophos);
		excludeRule.setMatchType("START_WITH");
		excludeRule.getPatterns().add(filenameStartWith);
		excludeRule.setApplyToDirs(true);
		excludeRule.setApplyToFiles(false);
		excludeFilters.add(excludeRule);

		/* -- exclude NTUSER.DAT -- */
		uid = FilterRule.nextUniqueName(excludeFilters, cdpPrefix);
		// From here on the rules pass "*" as their path and carry the real match in the pattern.
		excludeRule = new ExcludeFilter(uid, filenameStartWith);
		excludeRule.setMatchType("START_WITH");
		excludeRule.getPatterns().add("ntuser.dat");
		excludeRule.setApplyToDirs(false);
		excludeRule.setApplyToFiles(true);
		excludeFilters.add(excludeRule);

		/* -- exclude Mozilla folder -- */
		uid = FilterRule.nextUniqueName(excludeFilters, cdpPrefix);
		excludeRule = new ExcludeFilter(uid, filenameStartWith);
		excludeRule.setMatchType("CUSTOM");
		// Written as regular expressions: each doubled backslash pair in the source stands for one
		// literal backslash, and "($|\\.*)" lets the folder itself or anything beneath it match.
		excludeRule.getPatterns().add(".*\\\\Application Data\\\\Mozilla($|\\\\.*)");
		excludeRule.setApplyToDirs(true);
		excludeRule.setApplyToFiles(false);
		excludeFilters.add(excludeRule);

		/* -- exclude Macromedia folder -- */
		uid = FilterRule.nextUniqueName(excludeFilters, cdpPrefix);
		excludeRule = new ExcludeFilter(uid, filenameStartWith);
		excludeRule.setMatchType("CUSTOM");
		excludeRule.getPatterns().add(".*\\\\Application Data\\\\Macromedia($|\\\\.*)");
		excludeRule.setApplyToDirs(true);
		excludeRule.setApplyToFiles(false);
		excludeFilters.add(excludeRule);

		// Newer profile layouts get the three AppData rules; any other version gets the single
		// Local Settings rule.
		if (PlatformFlags.isWindowsVista || PlatformFlags.isWindows2008)
		{
			/* -- exclude AppData\Local\Microsoft and all subfolders -- */
			uid = FilterRule.nextUniqueName(excludeFilters, cdpPrefix);
			excludeRule = new ExcludeFilter(uid, filenameStartWith);
			excludeRule.setMatchType("CUSTOM");
			excludeRule.getPatterns().add(".*\\\\AppData\\\\Local\\\\Microsoft($|\\\\.*)");
			excludeRule.setApplyToDirs(true);
			excludeRule.setApplyToFiles(false);
			excludeFilters.add(excludeRule);

			/* -- exclude AppData\Local\Temp and all subfolders -- */
			uid = FilterRule.nextUniqueName(excludeFilters, cdpPrefix);
			excludeRule = new ExcludeFilter(uid, filenameStartWith);
			excludeRule.setMatchType("CUSTOM");
			excludeRule.getPatterns().add(".*\\\\AppData\\\\Local\\\\Temp($|\\\\.*)");
			excludeRule.setApplyToDirs(true);
			excludeRule.setApplyToFiles(false);
			excludeFilters.add(excludeRule);

			/* -- exclude AppData\Roaming\Microsoft and all subfolders -- */
			uid = FilterRule.nextUniqueName(excludeFilters, cdpPrefix);
			excludeRule = new ExcludeFilter(uid, filenameStartWith);
			excludeRule.setMatchType("CUSTOM");
			excludeRule.getPatterns().add(".*\\\\AppData\\\\Roaming\\\\Microsoft($|\\\\.*)");
			excludeRule.setApplyToDirs(true);
			excludeRule.setApplyToFiles(false);
			excludeFilters.add(excludeRule);
		}
		else
		{
			/* -- exclude Local Settings\Application Data\Microsoft and all subfolders -- */
			uid = FilterRule.nextUniqueName(excludeFilters, cdpPrefix);
			excludeRule = new ExcludeFilter(uid, filenameStartWith);
			excludeRule.setMatchType("CUSTOM");
			excludeRule.getPatterns().add(".*\\\\Local Settings\\\\Application Data\\\\Microsoft($|\\\\.*)");
			excludeRule.setApplyToDirs(true);
			excludeRule.setApplyToFiles(false);
			excludeFilters.add(excludeRule);
		}

		/* -- exclude office lock files -- */
		uid = FilterRule.nextUniqueName(excludeFilters, cdpPrefix);
		excludeRule = new ExcludeFilter(uid, filenameStartWith);
		excludeRule.setMatchType("CUSTOM");
		// Matches names beginning with "~$" that end in one of the listed extensions, written all
		// upper case or all lower case. Mixed-case extensions are not matched.
		excludeRule.getPatterns().add("^\\~\\$.*\\.(doc|dot|ppt|xls|DOC|DOT|PPT|XLS)$");
		excludeRule.setApplyToDirs(false);
		excludeRule.setApplyToFiles(true);
		excludeFilters.add(excludeRule);

		/* -- exclude History, Temporary Internet Files, Temp -- */
		uid = FilterRule.nextUniqueName(excludeFilters, cdpPrefix);
		excludeRule = new ExcludeFilter(uid, filenameStartWith);
		excludeRule.setMatchType("CUSTOM");
		excludeRule.getPatterns().add(".*\\\\Local Settings\\\\(Temp|Temporary Internet Files|History)($|\\\\.*)");
		excludeRule.setApplyToDirs(true);
		excludeRule.setApplyToFiles(false);
		excludeFilters.add(excludeRule);

		/* -- same for the short folder names -- */
		uid = FilterRule.nextUniqueName(excludeFilters, cdpPrefix);
		excludeRule = new ExcludeFilter(uid, filenameStartWith);
		excludeRule.setMatchType("CUSTOM");
		// The same folders under their short "~1" names, so that profiles reached through short
		// paths are caught too.
		excludeRule.getPatterns().add(".*\\\\LOCALS\\~1\\\\(Temp|Tempor\\~1|History)($|\\\\.*)");
		excludeRule.setApplyToDirs(true);
		excludeRule.setApplyToFiles(false);
		excludeFilters.add(excludeRule);

		// The rule details go to Log.debugTag, while the patterns and the closing quote go to
		// System.out.
		if (Log.debugEnabled)
		{
			for (Iterator i = excludeFilters.iterator(); i.hasNext();)
			{
				FilterRule li = (FilterRule) i.next();
				Log.debugTag("BackupSet", "[" + li.getId() + "] Path='" + li.getPath()
								+ "' Type='" + li.getMatchType() + "' Pattern='");
				Iterator j = li.getPatterns().iterator();
				while (j.hasNext())
				{
					System.out.print(j.next().toString());
				}
				System.out.println("'");
			}
		}
	}

	/**
	 * get the Recycle Bin folder name for the running Windows version
	 * 
	 * @return the folder name, or "" when not on Windows
	 */
	private final static String getRecycleBinName()
	{
		// The folder name depends on the Windows version. Off Windows it stays "", though the
		// caller is reached only when windowsUtil exists, which happens only on Windows.
		String RecycleBin = "";
		if (PlatformFlags.isWindows)
		{
			if (PlatformFlags.isWindowsVista || PlatformFlags.isWindows2008)
			{
				RecycleBin = "$Recycle.Bin";
			}
			else if (PlatformFlags.isWindowsXp || PlatformFlags.isWindows2003 || PlatformFlags.isWindows2000)
			{
				RecycleBin = "RECYCLER";
			}
			else
			{
				RecycleBin = "RECYCLED";
			}
		}
		return RecycleBin;
	}

	/**
	 * get the fixed drives
	 * 
	 * @return arraylist of drive tokens (such as C:)
	 */
	private final static ArrayList getSystemDrives()
	{
		// Each root is normalised with PathUtil.getRootPath before its drive type is asked. Only
		// the first two characters are kept, so the caller must add the separator itself.
		ArrayList logicDrives = new ArrayList();
		String[] logicDiskRoots = PathUtil.listRoots();

		for (int n = 0; n < logicDiskRoots.length; n++)
		{
			int returnCode = 0;
			String logicDiskRoot = logicDiskRoots[n];
			logicDiskRoot = PathUtil.getRootPath(logicDiskRoot);
			returnCode = PathUtil.getDriveType(logicDiskRoot);
			// 3 = fixed disk
			if (returnCode == 3)
			{
				logicDrives.add(logicDiskRoot.substring(0, 2)); // keep only "C:", "D:"...
			}
		}
		return logicDrives;
	}

	/**
	 * Method equals(Object o)
	 *
	 * @param o is Object.
	 * @return boolean.
	 *
	 */
	public final boolean equals(Object o)
	{
		// Compares nearly every field, including the password. It leaves out cipherSettings, the
		// runtime flags, retry counters, last-run figures and obcConfig. The values on the other
		// side come through its getters: getSelectedPaths, getDeselectedPaths and getCustomSources
		// strip blank entries from that object. The backup destination, system state flag and
		// description-local flag are compared as stored.
		if (o != null && o instanceof BackupSet)
		{
			BackupSet that = (BackupSet) o;
			if (!this.sessionId.equals(that.getSessionId()))
				return false;
			if (!this.name.equals(that.getName3()))
				return false;
			if (this.bufferSize != that.getBufferSize())
				return false;
			if (!this.status.equals(that.getStatus()))
				return false;
			if (!this.selectedPaths.equals(that.getSelectedPaths()))
				return false;
			if (!this.deselectedPaths.equals(that.getDeselectedPaths()))
				return false;
			if (!this.dailySchedules.equals(that.getDailySchedules()))
				return false;
			if (!this.weeklySchedules2.equals(that.getWeeklySchedules2()))
				return false;
			if (!this.monthlySchedules.equals(that.getMonthlySchedules()))
				return false;
			if (!this.customSchedules.equals(that.getCustomSchedules()))
				return false;
			if (!this.sourceFilters.equals(that.getSourceFilters()))
				return false;
			if (!this.filterSet.equals(that.getFilterSet()))
				return false;
			if (!this.sourceSettings.equals(that.getSourceSettings()))
				return false;
			if (!this.shareInfos.equals(that.getShareInfos()))
				return false;
			if (!this.preCommands.equals(that.getPreCommands()))
				return false;
			if (!this.postCommands.equals(that.getPostCommands()))
				return false;
			if (!this.options.equals(that.getOptions()))
				return false;
			if (!this.extraSettings.equals(that.getExtraSettings()))
				return false;
			if (!this.ipRanges.equals(that.getIpRanges()))
				return false;
			if (!this.backupSetType.equals(that.getBackupSetType()))
				return false;
			if (!this.userName.equals(that.getUserName()))
				return false;
			if (!this.password.equals(that.getPassword()))
				return false;
			if (!this.backupDestination.equals(that.backupDestination))
				return false;
			if (!this.targetPath.equals(that.getTargetPath()))
				return false;
			if (!this.hostNameValue.equals(that.getHostNameValue()))
				return false;
			if (!this.instanceName.equals(that.getInstanceName()))
				return false;
			if (this.interval != that.getInterval())
				return false;
			if (!this.backupSetting.equals(that.getBackupSetting()))
				return false;
			if (!this.dataPath.equals(that.getDataPath()))
				return false;
			if (this.systemStateOrBackup != that.systemStateOrBackup)
				return false;
			if (!this.customPath.equals(that.getCustomPath()))
				return false;
			if (!this.alternatePath.equals(that.getAlternatePath()))
				return false;
			if (!this.extraPath.equals(that.getExtraPath()))
				return false;
			if (this.checkIntegrity != that.isCheckIntegrity())
				return false;
			if (this.maxFileSize != that.getMaxFileSize())
				return false;
			if (this.maxVersions != that.getMaxVersions())
				return false;
			if (this.batchSize != that.getBatchSize())
				return false;
			if (this.threadCount != that.getThreadCount())
				return false;
			if (this.deltaEnabled != that.isDeltaEnabled())
				return false;
			if (this.targetNameLocal != that.isTargetNameLocal())
				return false;
			if (this.sourceNameLocal != that.isSourceNameLocal())
				return false;
			if (this.minAge != that.getMinAge())
				return false;
			if (this.maxAge != that.getMaxAge())
				return false;
			if (this.sizeLimit != that.getSizeLimit())
				return false;
			if (this.expiryTime != that.getExpiryTime())
				return false;
			if (!this.secondaryName.equals(that.getSecondaryName()))
				return false;
			if (this.retentionDays != that.getRetentionDays())
				return false;
			if (this.purgeOld != that.isPurgeOld())
				return false;
			if (!this.weeklySchedule.equals(that.getWeeklySchedule()))
				return false;
			if (!this.monthlyRule.equals(that.getMonthlyRule()))
				return false;
			// getDescription returns the other set's dayOfWeekName, so the same field is compared
			// on both sides.
			if (!this.dayOfWeekName.equals(that.getDescription()))
				return false;
			if (!this.encodedName.equals(that.getEncodedName()))
				return false;
			if (this.encodedNameLocal != that.isEncodedNameLocal())
				return false;
			if (this.enabledFlag != that.isEnabledFlag())
				return false;
			if (!this.toggleValue.equals(that.getToggleValue()))
				return false;
			if (this.descriptionLocal != that.descriptionLocal)
				return false;

			if (!this.cdpType.equals(that.getCdpTypeName()))
				return false;
			if (this.cdpFlag != that.isCdpFlag())
				return false;
			if (this.cdpRetention != that.getCdpMaxRetry())
				return false;
			if (this.cdpSchedule != that.getCdpSchedule())
				return false;
			if (!this.customSources.equals(that.getCustomSources()))
				return false;
			if (!this.customSourceFilters.equals(that.getCustomSourceFilters()))
				return false;
			if (!this.descriptionText.equals(that.getDescriptionText()))
				return false;
			if (!this.sourceName.equals(that.getSourceName()))
				return false;
			if (!this.targetName.equals(that.getTargetName()))
				return false;

			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Method clone()
	 *
	 * @return Object
	 *
	 */
	public final Object clone()
	{
		// Starts from a default-constructed set and overwrites its fields. The path lists become
		// new lists of the same strings, while schedules, filters, commands, IP ranges and
		// settings objects are cloned one by one. cipherSettings stays null, so the clone loads it
		// again on first use.
		BackupSet clone = new BackupSet(this.obcConfig);
		clone.sessionId = this.sessionId;
		clone.name = this.name;
		clone.bufferSize = this.bufferSize;
		clone.status = this.status;
		// The copy keeps blank entries, since it reads the field directly rather than going
		// through the cleaning getter.
		clone.selectedPaths = this.copySelectedPaths();
		clone.deselectedPaths = this.copyDeselectedPaths();
		clone.dailySchedules = this.copyDailySchedules();
		clone.weeklySchedules2 = this.copyWeeklySchedules2();
		clone.monthlySchedules = this.copyMonthlySchedules();
		clone.customSchedules = this.copyCustomSchedules();
		clone.sourceFilters = this.copySourceFilters();
		clone.filterSet = (ListOwner) this.filterSet.clone();
		clone.sourceSettings = (SourceSettings) this.sourceSettings.clone();
		clone.shareInfos = this.copyShareInfos();
		clone.preCommands = this.copyPreCommands();
		clone.postCommands = this.copyPostCommands();
		clone.options = (BackupOptions) this.options.clone();
		clone.extraSettings = (ExtraSettings) this.extraSettings.clone();
		clone.ipRanges = this.copyIpRanges();
		clone.backupSetType = this.backupSetType;
		clone.userName = this.userName;
		clone.password = this.password;
		clone.backupDestination = this.backupDestination;
		clone.targetPath = this.targetPath;
		clone.hostNameValue = this.hostNameValue;
		clone.host = this.host;
		clone.instanceName = this.instanceName;
		clone.interval = this.interval;
		clone.backupSetting = (LocalBackupSettings) this.backupSetting.clone();
		clone.dataPath = this.dataPath;
		clone.systemStateOrBackup = this.systemStateOrBackup;
		clone.customPath = this.customPath;
		clone.alternatePath = this.alternatePath;
		clone.extraPath = this.extraPath;
		clone.checkIntegrity = this.checkIntegrity;
		clone.maxFileSize = this.maxFileSize;
		clone.maxVersions = this.maxVersions;
		clone.batchSize = this.batchSize;
		clone.threadCount = this.threadCount;
		clone.deltaEnabled = this.deltaEnabled;
		clone.targetNameLocal = this.targetNameLocal;
		clone.sourceNameLocal = this.sourceNameLocal;
		clone.minAge = this.minAge;
		clone.maxAge = this.maxAge;
		clone.sizeLimit = this.sizeLimit;
		clone.expiryTime = this.expiryTime;
		clone.secondaryName = this.secondaryName;
		clone.retentionDays = this.retentionDays;
		clone.purgeOld = this.purgeOld;
		clone.weeklySchedule = (WeeklySchedule) this.weeklySchedule.clone();
		clone.monthlyRule = (MonthlyRule) this.monthlyRule.clone();
		clone.dayOfWeekName = this.dayOfWeekName;
		clone.encodedName = this.encodedName;
		clone.encodedNameLocal = this.encodedNameLocal;
		clone.enabledFlag = this.enabledFlag;
		clone.toggleValue = (ToggleValue) this.toggleValue.clone();
		clone.descriptionLocal = this.descriptionLocal;

		clone.cdpType = this.cdpType;
		clone.cdpFlag = this.cdpFlag;
		clone.cdpRetention = this.cdpRetention;
		clone.cdpSchedule = this.cdpSchedule;
		clone.customSources = this.copyCustomSources();
		clone.customSourceFilters = this.copyCustomSourceFilters();
		clone.descriptionText = this.descriptionText;
		clone.sourceName = this.sourceName;
		clone.targetName = this.targetName;
		// The offline fields are declared after the methods, but as instance fields they are
		// initialised with the object, so they can be copied here.
		clone.offlineBackupEnabled = this.offlineBackupEnabled;
		clone.offlineBackupInterval = this.offlineBackupInterval;
		clone.offlineBackupHour = this.offlineBackupHour;
		clone.logout = this.logout;
		clone.nextRunTime = this.nextRunTime;

		return clone;
	}

	private final ArrayList copySelectedPaths()
	{
		ArrayList copy = new ArrayList();
		for (int i = 0; i < this.selectedPaths.size(); i++)
			copy.add((String) this.selectedPaths.get(i));
		return copy;
	}

	private final ArrayList copyDeselectedPaths()
	{
		ArrayList copy = new ArrayList();
		for (int i = 0; i < this.deselectedPaths.size(); i++)
			copy.add((String) this.deselectedPaths.get(i));
		return copy;
	}

	/**
	 * Each element is cast to its expected type before clone, so an element of any other type
	 * throws ClassCastException.
	 */
	private final ArrayList copyDailySchedules()
	{
		ArrayList copy = new ArrayList();
		for (int i = 0; i < this.dailySchedules.size(); i++)
			copy.add(((DailySchedule) this.dailySchedules.get(i)).clone());
		return copy;
	}

	private final ArrayList copyWeeklySchedules2()
	{
		ArrayList copy = new ArrayList();
		for (int i = 0; i < this.weeklySchedules2.size(); i++)
			copy.add(((WeeklySchedule2) this.weeklySchedules2.get(i)).clone());
		return copy;
	}

	private final ArrayList copyMonthlySchedules()
	{
		ArrayList copy = new ArrayList();
		for (int i = 0; i < this.monthlySchedules.size(); i++)
			copy.add(((MonthlySchedule) this.monthlySchedules.get(i)).clone());
		return copy;
	}

	private final ArrayList copyCustomSchedules()
	{
		ArrayList copy = new ArrayList();
		for (int i = 0; i < this.customSchedules.size(); i++)
			copy.add(((CustomSchedule) this.customSchedules.get(i)).clone());
		return copy;
	}

	private final ArrayList copySourceFilters()
	{
		ArrayList copy = new ArrayList();
		for (int i = 0; i < this.sourceFilters.size(); i++)
			copy.add(((FilterRule) this.sourceFilters.get(i)).clone());
		return copy;
	}

	private final ArrayList copyShareInfos()
	{
		ArrayList copy = new ArrayList();
		for (int i = 0; i < this.shareInfos.size(); i++)
			copy.add(((ShareInfo) this.shareInfos.get(i)).clone());
		return copy;
	}

	private final ArrayList copyPreCommands()
	{
		ArrayList copy = new ArrayList();
		for (int i = 0; i < this.preCommands.size(); i++)
			copy.add(((Command) this.preCommands.get(i)).clone());
		return copy;
	}

	private final ArrayList copyPostCommands()
	{
		ArrayList copy = new ArrayList();
		for (int i = 0; i < this.postCommands.size(); i++)
			copy.add(((Command) this.postCommands.get(i)).clone());
		return copy;
	}

	private final ArrayList copyIpRanges()
	{
		ArrayList copy = new ArrayList();
		for (int i = 0; i < this.ipRanges.size(); i++)
			copy.add(((IpRange) this.ipRanges.get(i)).clone());
		return copy;
	}

	private final ArrayList copyCustomSources()
	{
		ArrayList copy = new ArrayList();
		for (int i = 0; i < this.customSources.size(); i++)
			copy.add((String) this.customSources.get(i));
		return copy;
	}

	private final ArrayList copyCustomSourceFilters()
	{
		ArrayList copy = new ArrayList();
		for (int i = 0; i < this.customSourceFilters.size(); i++)
			copy.add(((FilterRule) this.customSourceFilters.get(i)).clone());
		return copy;
	}

	public final ArrayList getBackupSources()
	{
		// Returns the live selection list for "backup-source" and a fresh empty list for
		// "all-volume". Any other cdpType, including "", gets the live customSources list.
		if ("backup-source".equals(this.cdpType))
		{
			return this.selectedPaths;
		}
		else if ("all-volume".equals(this.cdpType))
		{
			return new ArrayList();
		}
		else
		{
			return this.customSources;
		}
	}

	public final String getDescription()
	{
		return this.dayOfWeekName;
	}

	private final boolean isLocalHostName(String hostName)
	{
		boolean bEqual = false;
		// "*" counts as local on every platform. null, or an unknown host name for this machine,
		// gives false.
		if ("*".equals(hostName))
		{
			return true;
		}
		else if (hostName != null && PlatformFlags.getHostName() != null)
		{
			// On Windows only the machine's own name matches, ignoring case, so "localhost" is
			// false there. Elsewhere the match is exact, and "localhost" and
			// "localhost.localdomain" are also accepted.
			if (PlatformFlags.isWindows)
			{
				// Windows case insensitive
				bEqual = PlatformFlags.getHostName().equalsIgnoreCase(hostName);
			}
			else
			{
				// Case sensitive Unix, Linux
				bEqual = PlatformFlags.getHostName().equals(hostName) || "localhost".equals(hostName) || "localhost.localdomain".equals(hostName);
			}

		}
		return bEqual;
	}

	public final String getDescriptionText()
	{
		return this.descriptionText;
	}

	public final String getSourceName()
	{
		return this.sourceName;
	}

	public final String getTargetName()
	{
		return this.targetName;
	}

	/**
	 * No setting of the set turns volume shadow copy on, so the set's files are read in place.
	 */
	public final boolean usesShadowCopy()
	{
		return false;
	}

	/**
	 * No setting of the set asks for file permissions to be backed up, so only a changed file's
	 * content counts as a change (Mac permissions are compared all the same).
	 */
	public final boolean isBackupPermission()
	{
		return false;
	}

	/**
	 * No setting of the set suppresses the warning that a database set uploaded no file.
	 */
	public final boolean isSuppressNoFileWarning()
	{
		return false;
	}

	public final boolean isRuntimeFlag1()
	{
		return this.runtimeFlag1;
	}

	public final boolean isRuntimeFlag2()
	{
		return this.runtimeFlag2;
	}

	public final boolean isRuntimeFlag3()
	{
		return this.runtimeFlag3;
	}

	public final void setRuntimeFlag1(boolean runtimeFlag1)
	{
		this.runtimeFlag1 = runtimeFlag1;
	}

	public final void setRuntimeFlag2(boolean runtimeFlag2)
	{
		this.runtimeFlag2 = runtimeFlag2;
	}

	public final void setRuntimeFlag3(boolean runtimeFlag3)
	{
		this.runtimeFlag3 = runtimeFlag3;
	}

	static
	{
		// Any Throwable raised while constructing WindowsUtil leaves the field null. CDP
		// exclusions and the shared-folder lookup then fall back quietly instead of failing class
		// loading.
		try
		{
			if (PlatformFlags.isWindows && PlatformFlags.isNativeAvailable)
			{
				windowsUtil = new WindowsUtil();
			}
			else
			{
				windowsUtil = null;
			}
		}
		catch (Throwable t)
		{
			windowsUtil = null;
		}
	}

	// folder named after the canonical directory inside the Windows shared folder,
	// or the canonical directory itself
	public final File getSystemBackupFolder()
	{
		// Example: with the shared folder "X:\shared" and the canonical directory "C:\app\data",
		// the result is "X:\shared\data". An empty shared path, or no windowsUtil, gives the
		// canonical directory itself.
		if (windowsUtil != null)
		{
			String sharedFolderPath = windowsUtil.getSHfolderPath((byte) 35);
			if (!"".equals(sharedFolderPath))
			{
				String bdbDir = this.obcConfig.getCanonicalDir().getName();
				return new File(sharedFolderPath + File.separator + bdbDir);
			}
		}
		return this.obcConfig.getCanonicalDir();
	}

	/**
	 * Returns the "WindowsImageBackup" directory under the backup destination
	 * for a system backup path, or null otherwise
	 * 
	 * @return a File
	 */
	private final File getWindowsImageBackupDir(String path)
	{
		// A separator is added only when missing, so "D:\dest" and "D:\dest\" both give
		// "D:\dest\WindowsImageBackup".
		if (WindowsSystemBackup.isSystemBackupPath(path))
		{
			String backupSetDir = this.getBackupDestination();

			if (!backupSetDir.endsWith(File.separator))
			{
				backupSetDir = backupSetDir + File.separator;
			}

			backupSetDir = backupSetDir + "WindowsImageBackup";

			return new File(backupSetDir);
		}
		else
		{
			return null;
		}

	}

	/**
	 * Neither constructor sets these fields and equals ignores them, but clone copies them. logout
	 * and nextRunTime have no setter in this class, so they keep their initial values until
	 * something assigns them directly.
	 */
	private boolean offlineBackupEnabled = false;
	private int offlineBackupInterval = 1;
	private int offlineBackupHour = 0;
	private boolean logout = false;
	private long nextRunTime = 0L;

	public final void setOfflineBackupEnabled(boolean offlineBackupEnabled)
	{
		this.offlineBackupEnabled = offlineBackupEnabled;
	}

	public final boolean isOfflineBackupEnabled()
	{
		return offlineBackupEnabled;
	}

	/**
	 * Same value as isOfflineBackupEnabled.
	 */
	public final boolean isOffline()
	{
		return offlineBackupEnabled;
	}

	public final void setOfflineBackupInterval(int days)
	{
		this.offlineBackupInterval = days;
	}

	public final int getOfflineBackupInterval()
	{
		return offlineBackupInterval;
	}

	/**
	 * Returns the offline backup interval, in the days unit that setOfflineBackupInterval's
	 * parameter names.
	 */
	public final int getIntervalDays()
	{
		return offlineBackupInterval;
	}

	public final void setOfflineBackupHour(int hour)
	{
		this.offlineBackupHour = hour;
	}

	public final int getOfflineBackupHour()
	{
		return offlineBackupHour;
	}

	/**
	 * Returns the offline backup hour, not an interval in hours.
	 */
	public final int getIntervalHours()
	{
		return offlineBackupHour;
	}

	/**
	 * A set run when the user logs out.
	 */
	public final boolean isLogout()
	{
		return logout;
	}

	/**
	 * Same field as getBackupSetType, getType and getDataOwner.
	 */
	public final String getTypeName()
	{
		return backupSetType;
	}

	/**
	 * An active set (status Y) may be run.
	 */
	public final boolean isRunnable()
	{
		return isStatusYes();
	}

	public final long getNextRunTime()
	{
		return nextRunTime;
	}
}
