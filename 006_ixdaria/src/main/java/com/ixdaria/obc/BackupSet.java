/*
 * Holds the full configuration of one backup set: what is selected, its filters and schedules, its
 * credentials, its encryption and the folders it uses. It also answers and changes selection state
 * for a selection tree. A path's state comes from three sources checked in order: filter rules
 * first (status 0 selects, 1 unselects), then the longest included ancestor-or-self, then any
 * longer excluded ancestor, which can turn the result off. A path is "partial" when an included or
 * excluded entry lies strictly below it. updateSelection moves a path one step through a cycle by
 * editing the two lists, using a handler chosen by the backup-type string. Other methods build
 * encrypting source streams, work, IPC and temp-file locations, and a process-wide list of system
 * exclude rules; clone deep-copies the set and equals compares almost every setting.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.cpf.DefaultBackupSetPolicy;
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
import com.ixdaria.afc.util.DriveUtil;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.backup.BackupEntry;
import com.ixdaria.backup.BackupSetConnection;
import com.ixdaria.backup.BufferedFileStream;
import com.ixdaria.backup.CipherEngine;
import com.ixdaria.backup.CopyingInputStream;
import com.ixdaria.backup.Crypto;
import com.ixdaria.backup.DataSession;
import com.ixdaria.backup.DeltaConstants;
import com.ixdaria.backup.DeltaFiles;
import com.ixdaria.backup.DominoBackupManager;
import com.ixdaria.backup.ExchangeVersionDetector;
import com.ixdaria.backup.FileRule;
import com.ixdaria.backup.IpRangeEntry;
import com.ixdaria.backup.LotusNotesBackup2;
import com.ixdaria.backup.MySqlDumper;
import com.ixdaria.backup.PaddingException;
import com.ixdaria.backup.SqlServerBackupHelper;
import com.ixdaria.backup.ToggleValue;
import com.ixdaria.backup.WeeklySchedule2;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.AppLog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * A backup set with its source selection, filters, schedules, encryption and related settings.
 */
public class BackupSet implements DeltaConstants {
    /**
     * Read once when the class is loaded, so setting the system property later does not affect
     * code that is already running.
     */
    public final static String usePlainStreamProperty = System.getProperty("com.ixdaria.obc.core.profile.BackupSet.usePlainFileInputStream");

    /**
     * Only the text "true", in any letter case, turns this on; a null or any other property value
     * leaves it false. When it is on, openStream returns a PassthroughStream over the raw input
     * and never resolves or touches the crypto.
     */
    public final static boolean usePlainFileInputStream = "true".equalsIgnoreCase(usePlainStreamProperty) ? true : false;

    /**
     * Static, so one list of system exclude rules serves every BackupSet in the process.
     * getExcludeCache fills it once while holding a lock on the list itself. Nothing in this class
     * clears it, so later sets reuse whatever the first filled cache holds.
     */
    private static ArrayList systemExcludeCache = new ArrayList(64);

    /**
     * Null when the set was built without a context. getExcludeCache then leaves the shared cache
     * empty, and addSystemExcludeFilters returns at once without adding any rule.
     */
    private WindowsUtil windowsUtil = null;

    /**
     * Besides identifying the set, this ID keys the crypto stored in the backup set connection,
     * the policy enforcement check and the names of the IPC and work folders. Changing it
     * therefore moves those folders and the crypto lookup with it.
     */
    private String sessionId;

    private String label;

    /**
     * The short constructor sets this to 262144 bytes, which is 256 KiB.
     */
    private long chunkSize;

    /**
     * isFullBackup tests this with case-sensitive equality, so only "Y" counts as full; "y", "N"
     * and null all mean not full.
     */
    private String fullBackupFlag = "Y";

    /**
     * Paths chosen for backup. A path is selected through the longest entry here that is the path
     * itself or one of its ancestors, unless a longer matching entry in excludedPaths covers it.
     */
    private ArrayList includedPaths;

    /**
     * Exclusions carved out of included subtrees. An entry here only unselects a path when it is
     * longer than the included entry that matched that path.
     */
    private ArrayList excludedPaths;

    private ArrayList pathRules;

    private ArrayList retentionRules;

    private ArrayList sourceRules;

    private ArrayList destRules;

    private Crypto crypto = null;

    /**
     * FilterRule objects. A filter status of 0 forces a path selected and 1 forces it unselected,
     * and both take effect before either path list is looked at.
     */
    private ArrayList selectionFilters;

    private BackupSetOptions2 settings;

    private PolicyFlags encryptionSettings;

    private ArrayList entries;

    private ArrayList dataFilters;

    private ArrayList metadataFilters;

    private BackupSchedule scheduleSettings;

    private CompressionSettings compressionSettings;

    private ArrayList policies;

    private String backupType;

    private String tempDir;

    private String databaseHost;

    private String databaseUser;

    private String outputDir;

    private String serviceName;

    private String password;

    private String serverName;

    private int timeoutSeconds;

    private FileUtilCheck retention;

    private String encodingName = "";

    private boolean includeAll;

    private String loginName;

    private String loginPassword;

    private String loginDomain;

    private boolean checksumEnabled;

    private boolean encrypted;

    private boolean deduplicated;

    /**
     * 25 * 1024 * 1024 = 26214400 bytes; the short constructor assigns the same value again.
     */
    private long maxFileSize = 25 * 1024 * 1024;

    private int maxVersions;

    private int batchSize;

    private int retentionDays;

    private boolean sourceIsLocal;

    private int priority;

    private int maxRetries;

    private long lastBackupTime;

    private boolean destIsLocal;

    private long createdTime;

    private boolean enabled;

    private int threadCount;

    private MonthlySchedule2 monthlySchedule;

    private WeeklySchedule weeklySchedule;

    private String scheduleCode;

    private ArrayList scheduleList;

    /**
     * The real data folder of the Domino or Notes manager, with any trailing separator removed.
     * matchIndex fetches it on first use and reuses it afterwards. One cache serves both Lotus
     * types, so whichever type fills it first supplies the folder for later calls.
     */
    private String dataDirCache = null;

    private int failCount = 0;

    private long totalBytes = 0L;

    private long processedBytes = 0L;

    private int errorCount = 0;

    private long startedAt = 0;

    private long endedAt = 0;

    private String excludePattern = "";

    /**
     * setExcludePattern and the long constructor recompute this from excludePattern;
     * setExcludePatternIsLocal can set it independently of the pattern.
     */
    private boolean excludePatternIsLocal = false;

    /**
     * Counts the MAPI session refreshes made by applyMapiSelection. Once it reaches 3, later
     * session errors are no longer retried. The shown code increments it but never resets it, so
     * the limit spans the object's whole life.
     */
    private int sessionRetries = 0;

    private boolean active = true;

    /**
     * Written by setHostAlias from the host alias. isLocalOnly reports it only for sets of type
     * "FILE" and returns false for every other type.
     */
    private boolean localOnly = false;

    private ArrayList customSources;

    private ArrayList customSourceFilters;

    /**
     * Compared with the values "backup-source", "custom-source" and "all-volume" by
     * isSourceSelected, isAllVolume and getSelectionList to choose which lists govern the source.
     */
    private String sourceMode;

    /**
     * Dereferenced by crypto lookup, folder building, Lotus manager access and the output-folder
     * default. The short constructor accepts null, but each of those calls then reads from it.
     */
    private AppContext context;

    /**
     * When set, isAllowedForBackup checks the shared system exclude rules before it consults the
     * set's own selection.
     */
    private boolean shadowCopyEnabled = false;

    /**
     * Its enabled flag is what isProgressActive reports. The long constructor stores it as given,
     * so it must not be null there.
     */
    private ToggleValue progressInfo = null;

    private int connectTimeout = 60;

    private int maxConcurrent = 10;

    private String sourceHost = "";

    private String destHost = "";

    private String hostAlias = "";

    private boolean loaded = false;

    private boolean dirty = false;

    private boolean readOnly = false;

    /**
     * Holds the notify, retry and verify settings, which this class reads and writes through
     * delegating accessors instead of keeping fields for them. The long constructor also copies
     * the host alias, source mode, shadow-copy flag, timeouts and custom source lists out of it.
     */
    private BackupSetConfig2 settingsHolder;

    private boolean initialized = false;

    private SecuritySettings securitySettings = null;

    /**
     * When non-null, findMatchingSelection records each included path it matches as a key with an
     * empty-string value.
     */
    private HashMap matchedPaths = null;

    /**
     * Free text. equals compares it and clone copies it.
     */
    private String notes = "";

    /** Constructor. */
    public BackupSet(AppContext context) {
        // The ID defaults to the creation time in milliseconds, written as a decimal string. Every
        // other field gets a fixed default, and every list starts empty rather than null, which
        // the getters and selection methods rely on when they index into them.
        sessionId = Long.toString(System.currentTimeMillis());
        label = "";
        chunkSize = 262144;
        backupType = "";
        tempDir = "";
        databaseHost = "";
        databaseUser = "";
        outputDir = "";
        serviceName = "";
        password = "";
        serverName = "";
        timeoutSeconds = 60;
        encodingName = "";
        includeAll = false;
        loginName = "";
        loginPassword = "";
        loginDomain = "";
        checksumEnabled = true;
        encrypted = false;
        deduplicated = true;
        maxFileSize = 25 * 1024 * 1024;
        maxVersions = -1;
        batchSize = 100;
        retentionDays = 7;
        threadCount = 50;
        sourceIsLocal = false;
        priority = 0;
        maxRetries = 0;
        destIsLocal = false;
        enabled = true;
        fullBackupFlag = "Y";

        this.context = context;
        // The Windows helper is read only from a non-null context. Without it, the system exclude
        // rules are never built for this set.
        windowsUtil = (context != null) ? context.getWindowsUtil() : null;

        includedPaths = new ArrayList();
        excludedPaths = new ArrayList();
        pathRules = new ArrayList();
        retentionRules = new ArrayList();
        sourceRules = new ArrayList();
        destRules = new ArrayList();
        selectionFilters = new ArrayList();
        settings = new BackupSetOptions2();
        encryptionSettings = new PolicyFlags();
        entries = new ArrayList();
        dataFilters = new ArrayList();
        metadataFilters = new ArrayList();
        scheduleSettings = new BackupSchedule();
        compressionSettings = new CompressionSettings();
        policies = new ArrayList();
        retention = new FileUtilCheck(context);
        encodingName = "";
        weeklySchedule = new WeeklySchedule();
        monthlySchedule = new MonthlySchedule2();
        scheduleCode = "";
        excludePattern = "";

        customSources = new ArrayList();
        customSourceFilters = new ArrayList();
        sourceMode = "";

        connectTimeout = 60;
        maxConcurrent = 10;
        sourceHost = "";
        destHost = "";
        hostAlias = "";

        // A fresh holder, so the delegating notify, retry and verify accessors never meet null on
        // a set made by this constructor.
        settingsHolder = new BackupSetConfig2();
        progressInfo = new ToggleValue();

        securitySettings = new SecuritySettings();
    }// end Constructor

    /** Constructor. The host alias is taken from the settings holder. */
    public BackupSet(AppContext context, String sessionId, String label, long chunkSize, String fullBackupFlag, ArrayList includedPaths,
            ArrayList excludedPaths, ArrayList pathRules, ArrayList retentionRules, ArrayList sourceRules, ArrayList destRules, ArrayList selectionFilters,
            BackupSetOptions2 settings, PolicyFlags encryptionSettings, ArrayList entries, ArrayList dataFilters, ArrayList metadataFilters,
            BackupSchedule scheduleSettings, CompressionSettings compressionSettings, ArrayList policies, String backupType, String databaseHost, String databaseUser,
            String outputDir, String serviceName, String password, String serverName, int timeoutSeconds, FileUtilCheck retention, String encodingName,
            boolean includeAll, String loginName, String loginPassword, String loginDomain, boolean checksumEnabled, long maxFileSize, int maxVersions, int batchSize,
            int threadCount, boolean deduplicated, String sourceHost, String destHost, int priority, int maxRetries, long lastBackupTime, long createdTime, String tempDir,
            int retentionDays, boolean enabled, WeeklySchedule weeklySchedule, MonthlySchedule2 monthlySchedule, String scheduleCode, String excludePattern,
            boolean active, ToggleValue progressInfo, BackupSetConfig2 settingsHolder, boolean encrypted, SecuritySettings securitySettings) {
        // Lists and settings objects are stored as the given references, so the caller and this
        // set share them from here on. Changes made through either side are seen by both.
        this.context = context;
        windowsUtil = (context != null) ? context.getWindowsUtil() : null;
        this.sessionId = sessionId;
        this.label = label;
        this.chunkSize = chunkSize;
        this.fullBackupFlag = fullBackupFlag;
        this.includedPaths = includedPaths;
        this.excludedPaths = excludedPaths;
        this.pathRules = pathRules;
        this.retentionRules = retentionRules;
        this.sourceRules = sourceRules;
        this.destRules = destRules;
        this.selectionFilters = selectionFilters;
        this.settings = settings;
        this.encryptionSettings = encryptionSettings;
        this.entries = entries;
        this.dataFilters = dataFilters;
        this.metadataFilters = metadataFilters;
        this.scheduleSettings = scheduleSettings;
        this.compressionSettings = compressionSettings;
        this.policies = policies;

        this.backupType = backupType;
        this.databaseHost = databaseHost;
        this.databaseUser = databaseUser;
        this.outputDir = outputDir;
        this.serviceName = serviceName;
        this.password = password;
        this.serverName = serverName;
        this.timeoutSeconds = timeoutSeconds;
        this.retention = retention;
        this.encodingName = encodingName;
        this.includeAll = includeAll;
        this.loginName = loginName;
        this.loginPassword = loginPassword;
        this.loginDomain = loginDomain;
        this.checksumEnabled = checksumEnabled;
        this.maxFileSize = maxFileSize;
        this.maxVersions = maxVersions;
        this.encrypted = encrypted;
        this.batchSize = batchSize;
        this.threadCount = threadCount;
        this.deduplicated = deduplicated;

        // "*" stands for this host
        if ("*".equals(sourceHost))
            this.sourceHost = Platform.getHostName();
        else
            this.sourceHost = sourceHost;

        // Computed after the "*" substitution, so a "*" host compares equal to this machine's
        // name. setSourceHost recomputes the flag whenever the host changes.
        sourceIsLocal = isLocalHost(this.sourceHost);

        if ("*".equals(destHost))
            this.destHost = Platform.getHostName();
        else
            this.destHost = destHost;

        destIsLocal = isLocalHost(this.destHost);

        this.priority = priority;
        this.maxRetries = maxRetries;
        this.lastBackupTime = lastBackupTime;
        this.createdTime = createdTime;
        this.tempDir = tempDir;
        this.retentionDays = retentionDays;
        this.enabled = enabled;
        this.weeklySchedule = weeklySchedule;
        this.monthlySchedule = monthlySchedule;
        this.scheduleCode = scheduleCode;
        // The exclude pattern accepts "*" in the same way, and its locality flag is derived right
        // after the substitution.
        if ("*".equals(excludePattern)) {
            this.excludePattern = Platform.getHostName();
        } else {
            this.excludePattern = excludePattern;
        }
        excludePatternIsLocal = isLocalHost(this.excludePattern);
        this.active = active;
        this.progressInfo = progressInfo;
        this.settingsHolder = settingsHolder;

        // Going through setHostAlias also derives localOnly from the alias, so settingsHolder must
        // be non-null here. The values read after it come from the holder too.
        this.setHostAlias(settingsHolder.getHostAlias());
        sourceMode = settingsHolder.getSourceMode();
        shadowCopyEnabled = settingsHolder.isShadowCopyEnabled();
        connectTimeout = settingsHolder.getConnectTimeout();
        maxConcurrent = settingsHolder.getMaxConcurrent();
        // The custom source lists are taken from the holder by reference rather than copied.
        customSources = settingsHolder.getCustomSources();
        customSourceFilters = settingsHolder.getCustomSourceFilters();

        this.securitySettings = securitySettings;

    }// end Constructor

    /** Sets session ID. */
    public void setSessionId(String sessionId) {
        // Changing the ID moves the folders returned by getIpcDir and getWorkDir and changes which
        // stored crypto getCrypto looks up. A crypto already cached in the crypto field stays in
        // use.
        this.sessionId = sessionId;
    }

    /** Returns session ID. */
    public String getSessionId() {
        return sessionId;
    }

    /** Sets label. */
    public void setLabel(String label) {
        this.label = label;
    }

    /** Returns label. */
    public String getLabel() {
        return label;
    }

    /** Sets encryption crypto object. */
    public void setCrypto(Crypto crypto) {
        // A null crypto is rejected with an unchecked exception whose message names the calling
        // thread.
        if (crypto == null) {
            final String errorMessage = "[BackupSet.setCrypto] Error, crypto is being set to null by thread '" + Thread.currentThread().getName() + "'";
            throw new RuntimeException(errorMessage);
        }

        // Under an enforced policy the call returns without doing anything, which leaves getCrypto
        // to build the crypto from the security settings instead.
        if (isEnforced())
            return;

        this.crypto = crypto;
        // The crypto is also stored in the shared connection under this session ID. Another
        // BackupSet object with the same ID then finds it in getCrypto when its own field is still
        // empty.
        BackupSetConnection connection = context.getBackupSetConnection();
        if (connection != null) {
            connection.setCrypto(getSessionId(), crypto);
        }
    }

    /** Returns encryption crypto object. */
    public synchronized Crypto getCrypto() {
        // Resolves the crypto once and caches it in the field. The order is: the cached value,
        // then createCrypto when the policy is enforced, then the connection's stored crypto for
        // this ID, then an empty crypto. The method is synchronized so two threads cannot resolve
        // it at the same time.
        if (crypto != null)
            return crypto;

        if (isEnforced())
            return crypto = createCrypto();

        BackupSetConnection connection = context.getBackupSetConnection();
        Crypto cryptoSetting = (connection != null) ? connection.getCrypto(sessionId) : null;

        if (cryptoSetting == null) {
            // The result is never null, because a missing stored setting falls back to an empty
            // crypto.
            cryptoSetting = Crypto.createEmpty();
        }
        return crypto = cryptoSetting;
    }

    /** The encryption algorithm of the set, as the settings list it. */
    public String getAlgorithmName() {
        // Calls getCrypto, so it resolves and caches the crypto if none is cached yet.
        return getCrypto().getAlgorithm();
    }

    /**
     * Builds the crypto from the security settings. With auth mode "PWD" the key is the connection
     * password and the defaults AES, ECB and a 128-bit key apply. With "CUSTOM" the algorithm,
     * mode, key length and key all come from the settings. Any other mode leaves the key empty.
     * The mode comparisons are case-sensitive.
     */
    public Crypto createCrypto() {
        String authMode = securitySettings.getAuthMode();
        String algorithm = "AES";
        String mode = "ECB";
        int keyLen = 128;
        String masterKey = "";
        if (authMode.equals("PWD"))
            masterKey = context.getBackupSetConnection().getPassword();
        else if (authMode.equals("CUSTOM")) {
            algorithm = securitySettings.getAlgorithm();
            mode = securitySettings.getMode();
            keyLen = securitySettings.getKeyLength();
            masterKey = securitySettings.getKey();
        }

        // A null or whitespace-only key yields Crypto.createEmpty(); otherwise PKCS7Padding is
        // always used. For example, "CUSTOM" with a key of "  " gives an empty crypto even when an
        // algorithm is set.
        return masterKey == null || "".equals(masterKey.trim()) ? Crypto.createEmpty()
                : new Crypto(masterKey, algorithm, mode, "PKCS7Padding", keyLen);
    }

    public SecuritySettings getSecuritySettings() {
        return securitySettings;
    }

    /** Sets chunkSize in bytes. */
    public void setChunkSize(long chunkSize) {
        this.chunkSize = chunkSize;
    }

    /** Returns chunk size in bytes. */
    public long getChunkSize() {
        return chunkSize;
    }

    /** Sets full backup flag. */
    public void setFullBackupFlag(String fullBackupFlag) {
        this.fullBackupFlag = fullBackupFlag;
    }

    /** Returns full backup flag. */
    public String getFullBackupFlag() {
        return fullBackupFlag;
    }

    /** Returns true if the full backup flag is "Y". */
    public boolean isFullBackup() {
        // The comparison is case-sensitive, so a flag of "y" is not a full backup.
        return ("Y".equals(fullBackupFlag)) ? true : false;
    }

    /** Sets list of included paths for selection. */
    public void setIncludedPaths(ArrayList includedPaths) {
        this.includedPaths = includedPaths;
    }

    /** Returns list of included paths for selection. */
    public ArrayList getIncludedPaths() {
        // Compacts the stored list in place by removing empty and null entries. The index steps
        // back after each removal so that the element shifted into that slot is checked too. For
        // example, ["a", "", "", "b"] becomes ["a", "b"]. Anyone already holding the list sees the
        // change.
        for (int i = 0; i < includedPaths.size(); i++) {
            String s = (String) includedPaths.get(i);
            // "".equals(null) is false, so the second test is what catches null entries. A
            // non-String element makes the cast throw ClassCastException.
            if ("".equals(s) || s == null)
                includedPaths.remove(i--);
        }

        return includedPaths;
    }

    /** Sets list of excluded paths for selection. */
    public void setExcludedPaths(ArrayList excludedPaths) {
        this.excludedPaths = excludedPaths;
    }

    /** Returns list of excluded paths for selection. */
    public ArrayList getExcludedPaths() {
        // Same in-place compaction as getIncludedPaths, applied to the exclusions.
        for (int i = 0; i < excludedPaths.size(); i++) {
            String s = (String) excludedPaths.get(i);
            if ("".equals(s) || s == null)
                excludedPaths.remove(i--);
        }
        return excludedPaths;
    }

    /** Sets list of selection filters. */
    public void setSelectionFilters(ArrayList selectionFilters) {
        this.selectionFilters = selectionFilters;
    }

    /** Returns list selection filters. */
    public ArrayList getSelectionFilters() {
        return selectionFilters;
    }

    /** The filter rules of the set, the selection filters under the names the settings panels use. */
    public ArrayList getFilters() {
        // Returns the same list object as getSelectionFilters; getFilterList returns that same
        // list as well.
        return selectionFilters;
    }

    /**
     * Replaces the selection filters. The new list then backs getSelectionFilters, getFilters and
     * getFilterList alike.
     */
    public void setFilters(ArrayList filters) {
        this.selectionFilters = filters;
    }

    public ArrayList getFilterList() {
        return selectionFilters;
    }

    public void setFilterList(ArrayList filters) {
        this.selectionFilters = filters;
    }

    /** Sets backup set settings. */
    public void setSettings(BackupSetOptions2 settings) {
        this.settings = settings;
    }

    /** Returns backup set settings. */
    public BackupSetOptions2 getSettings() {
        return settings;
    }

    /** Returns policy flags settings. */
    public PolicyFlags getEncryptionSettings() {
        return encryptionSettings;
    }

    /** Returns entries. */
    public ArrayList getEntries() {
        return entries;
    }

    /** Returns backup scheduling settings. */
    public BackupSchedule getScheduleSettings() {
        return scheduleSettings;
    }

    /** Sets path rules. */
    public void setPathRules(ArrayList pathRules) {
        this.pathRules = pathRules;
    }

    /** Returns path rules. */
    public ArrayList getPathRules() {
        return pathRules;
    }

    /** Sets retention rules. */
    public void setRetentionRules(ArrayList retentionRules) {
        this.retentionRules = retentionRules;
    }

    /** Returns retention rules. */
    public ArrayList getRetentionRules() {
        return retentionRules;
    }

    /** Sets source rules. */
    public void setSourceRules(ArrayList sourceRules) {
        this.sourceRules = sourceRules;
    }

    /** Returns source rules. */
    public ArrayList getSourceRules() {
        return sourceRules;
    }

    /** Sets destination rules. */
    public void setDestRules(ArrayList destRules) {
        this.destRules = destRules;
    }

    /** Returns destination rules. */
    public ArrayList getDestRules() {
        return destRules;
    }

    /** Returns policies. */
    public ArrayList getPolicies() {
        return policies;
    }

    /** Returns retention settings. */
    public FileUtilCheck getRetention() {
        return retention;
    }

    /** Sets retention settings. */
    public void setRetention(FileUtilCheck retention) {
        this.retention = retention;
    }

    /** Returns compression settings. */
    public CompressionSettings getCompressionSettings() {
        return compressionSettings;
    }

    /** Sets login name. */
    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    /** Returns login name. */
    public String getLoginName() {
        return loginName;
    }

    /** Sets login password. */
    public void setLoginPassword(String loginPassword) {
        this.loginPassword = loginPassword;
    }

    /** Returns login password. */
    public String getLoginPassword() {
        return loginPassword;
    }

    /** Sets login domain. */
    public void setLoginDomain(String loginDomain) {
        this.loginDomain = loginDomain;
    }

    /** Returns login domain. */
    public String getLoginDomain() {
        return loginDomain;
    }

    /** Returns the Windows user the set runs as (the login name). */
    public String getWindowsUsername() {
        return loginName;
    }

    /** Returns the Windows user's password (the login password). */
    public String getWindowsPassword() {
        return loginPassword;
    }

    /** Returns the Windows user's domain (the login domain). */
    public String getWindowsDomain() {
        return loginDomain;
    }

    /** Returns the Windows user the set runs as (the login name). */
    public String getWindowsUser() {
        return loginName;
    }

    /** Sets the Windows user the set runs as (the login name). */
    public void setWindowsUser(String windowsUser) {
        this.loginName = windowsUser;
    }

    /** Sets the Windows user's password (the login password). */
    public void setWindowsPassword(String windowsPassword) {
        this.loginPassword = windowsPassword;
    }

    /** Sets the Windows user's domain (the login domain). */
    public void setWindowsDomain(String windowsDomain) {
        this.loginDomain = windowsDomain;
    }

    /** Sets type of backup, e.g. FILE, MySQL, Lotus Domino, Microsoft Exchange Server. */
    public void setBackupType(String backupType) {
        this.backupType = backupType;
    }

    /** Returns backup type. */
    public String getBackupType() {
        return backupType;
    }

    /** Sets temp dir. */
    public void setTempDir(String tempDir) {
        this.tempDir = tempDir;
    }

    /** Returns temp dir. */
    public String getTempDir() {
        return tempDir;
    }

    /** Sets database host. */
    public void setDatabaseHost(String databaseHost) {
        this.databaseHost = databaseHost;
    }

    /** Returns database server host. */
    public String getDatabaseHost() {
        return databaseHost;
    }

    /** Sets database user. */
    public void setDatabaseUser(String databaseUser) {
        this.databaseUser = databaseUser;
    }

    /** Returns database user. */
    public String getDatabaseUser() {
        return databaseUser;
    }

    /** Sets output directory. */
    public void setOutputDir(String outputDir) {
        this.outputDir = outputDir;
    }

    /** Returns output directory, defaulting to the application's temp dir. */
    public String getOutputDir() {
        // The first call on an empty value stores the context's default temp folder as an absolute
        // path. Later calls, and equals, which reads the field directly, then see that stored
        // path. A null value is returned as it is.
        if ("".equals(outputDir))
            outputDir = context.getDefaultTempDir().getAbsolutePath();

        return outputDir;
    }

    /** Sets service name. */
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /** Returns service name. */
    public String getServiceName() {
        return serviceName;
    }

    /** Sets service password. */
    public void setPassword(String password) {
        this.password = password;
    }

    /** Returns service password. */
    public String getPassword() {
        return password;
    }

    /** Sets serverName. */
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /** Returns server name. */
    public String getServerName() {
        return serverName;
    }

    /** Sets timeoutSeconds. */
    public void setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    /** Returns timeout in seconds. */
    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    /** Sets encoding name. */
    public void setEncodingName(String encodingName) {
        this.encodingName = encodingName;
    }

    /** Returns encoding name. */
    public String getEncodingName() {
        return encodingName;
    }

    /**
     * Writes the same encodingName field that matchIndex and the Lotus expansion handlers pass to
     * the managers.
     */
    public void setEncodingAlias(String encAlias) {
        this.setEncodingName(encAlias);
    }

    public String getEncodingAlias() {
        return this.getEncodingName();
    }

    /**
     * Returns the stored service password itself. applyMySqlSelection uses it as the database
     * password.
     */
    public String getPasswordCopy() {
        return this.getPassword();
    }

    /** Sets include all flag. */
    public void setIncludeAll(boolean includeAll) {
        this.includeAll = includeAll;
    }

    /** Return includeAll flag; always true for System State backup. */
    public boolean isIncludeAll() {
        if ("System State".equals(this.getBackupType())) {
            return true;
        }

        return includeAll;
    }

    /** Sets max file size in bytes. */
    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    /** Returns max file size in bytes. */
    public long getMaxFileSize() {
        return maxFileSize;
    }

    /** Sets checksum flag. */
    public void setChecksumEnabled(boolean checksumEnabled) {
        this.checksumEnabled = checksumEnabled;
    }

    /** Returns checksum flag. */
    public boolean isChecksumEnabled() {
        return checksumEnabled;
    }

    /** Sets max versions. */
    public void setMaxVersions(int maxVersions) {
        this.maxVersions = maxVersions;
    }

    /** Returns max versions. */
    public int getMaxVersions() {
        return maxVersions;
    }

    /** Sets encrypted flag. */
    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    /** Returns encrypted flag. */
    public boolean isEncrypted() {
        return encrypted;
    }

    /** Sets batch size. */
    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    /** Returns batch size. */
    public int getBatchSize() {
        return batchSize;
    }

    /** Sets thread count. */
    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    /** Returns thread count. */
    public int getThreadCount() {
        return threadCount;
    }

    /** Returns deduplicated flag. */
    public boolean isDeduplicated() {
        return deduplicated;
    }

    /** Sets deduplicate flag. */
    public void setDeduplicated(boolean deduplicated) {
        this.deduplicated = deduplicated;
    }

    /** Returns retentionDays. */
    public int getRetentionDays() {
        return retentionDays;
    }

    /** Sets retentionDays. */
    public void setRetentionDays(int retentionDays) {
        this.retentionDays = retentionDays;
    }

    /** Returns sourceIsLocal. */
    public boolean isSourceLocal() {
        return sourceIsLocal;
    }

    /** Sets sourceIsLocal. */
    public void setSourceIsLocal(boolean sourceIsLocal) {
        this.sourceIsLocal = sourceIsLocal;
    }

    /** Returns destIsLocal. */
    public boolean isDestLocal() {
        return destIsLocal;
    }

    /** Sets destIsLocal. */
    public void setDestIsLocal(boolean destIsLocal) {
        this.destIsLocal = destIsLocal;
    }

    /** Returns priority. */
    public int getPriority() {
        return priority;
    }

    /** Sets priority. */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /** Returns maxRetries. */
    public int getMaxRetries() {
        return maxRetries;
    }

    /** Sets maxRetries. */
    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    /** Sets last backup time */
    public void setLastBackupTime(long time) {
        this.lastBackupTime = time;
    }

    /** Returns last backup time */
    public long getLastBackupTime() {
        return lastBackupTime;
    }

    /** Returns created time. */
    public long getCreatedTime() {
        return createdTime;
    }

    /** Returns enabled; always false for MAPI mail and ShadowProtect sets. */
    public boolean isEnabled() {
        if ("Microsoft Exchange Mail (MAPI)".equals(this.backupType)
                || "ShadowProtect Bare Metal".equals(this.backupType)) {
            return false;
        }
        return enabled;
    }

    /** Sets enabled. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Sets server address. */
    public void setServerAddress(String serverAddress) {
        // Shares the serverName field with setServerName, so the two setters overwrite each other.
        this.serverName = serverAddress;
    }

    /** Returns server address. */
    public String getServerAddress() {
        return serverName;
    }

    /** Returns data filters. */
    public ArrayList getDataFilters() {
        return dataFilters;
    }

    /** Sets data filters. */
    public void setDataFilters(ArrayList dataFilters) {
        this.dataFilters = dataFilters;
    }

    /** Returns metadata filters. */
    public ArrayList getMetadataFilters() {
        return metadataFilters;
    }

    /** Sets metadata filters. */
    public void setMetadataFilters(ArrayList metadataFilters) {
        this.metadataFilters = metadataFilters;
    }

    /** Returns notify enabled flag from the settings holder. */
    public boolean isNotifyEnabled() {
        // None of these notify, retry and verify accessors keeps state in this class. clone copies
        // their values into the new set's own holder, and equals compares them one by one.
        return settingsHolder.isNotifyEnabled();
    }

    /** Sets notify enabled flag in the settings holder. */
    public void setNotifyEnabled(boolean notifyEnabled) {
        settingsHolder.setNotifyEnabled(notifyEnabled);
    }

    /** Returns notify delay from the settings holder. */
    public long getNotifyDelay() {
        return settingsHolder.getNotifyDelay();
    }

    /** Sets notify delay in the settings holder. */
    public void setNotifyDelay(long notifyDelay) {
        settingsHolder.setNotifyDelay(notifyDelay);
    }

    /** Returns retry enabled flag from the settings holder. */
    public boolean isRetryEnabled() {
        return settingsHolder.isRetryEnabled();
    }

    /** Sets retry enabled flag in the settings holder. */
    public void setRetryEnabled(boolean retryEnabled) {
        settingsHolder.setRetryEnabled(retryEnabled);
    }

    /** Returns retry delay from the settings holder. */
    public long getRetryDelay() {
        return settingsHolder.getRetryDelay();
    }

    /** Sets retry delay in the settings holder. */
    public void setRetryDelay(long retryDelay) {
        settingsHolder.setRetryDelay(retryDelay);
    }

    /** Returns verify enabled flag from the settings holder. */
    public boolean isVerifyEnabled() {
        return settingsHolder.isVerifyEnabled();
    }

    /** Sets verify enabled flag in the settings holder. */
    public void setVerifyEnabled(boolean verifyEnabled) {
        settingsHolder.setVerifyEnabled(verifyEnabled);
    }

    /** Returns verify count from the settings holder. */
    public int getVerifyCount() {
        return settingsHolder.getVerifyCount();
    }

    /** Sets verify count in the settings holder. */
    public void setVerifyCount(int verifyCount) {
        settingsHolder.setVerifyCount(verifyCount);
    }

    /** Opens a source stream for the file. */
    public ThrottledStream openStream(String filePath, long chunkIndex, boolean checksum)
            throws BackupException, PaddingException, IOException, InterruptedException,
            InvalidKeyException, NoSuchAlgorithmException {
        // With no copy target, the bytes go only into the returned stream. The buffer length of 0
        // is never used, because the copying wrapper is skipped.
        return openStream(filePath, chunkIndex, null, 0, checksum);
    }

    /** Opens a source stream for the file. */
    public ThrottledStream openStream(String filePath, long chunkIndex, DataOutputStream bufferOutputStream, int bufferLen, boolean checksum)
            throws BackupException, PaddingException, IOException, InterruptedException,
            InvalidKeyException, NoSuchAlgorithmException {
        // The source is opened through openInputStream, so for the Windows image types an image
        // path reads the image folder instead of the file named.
        return openStream(openInputStream(filePath), chunkIndex, bufferOutputStream, bufferLen, checksum);
    }

    /** Wraps an input stream into a source stream. */
    public ThrottledStream openStream(InputStream inputStream, long chunkIndex, DataOutputStream bufferOutputStream, int bufferLen, boolean checksum)
            throws BackupException, PaddingException, IOException, InterruptedException,
            InvalidKeyException, NoSuchAlgorithmException {
        // The system-property switch returns before getCrypto is called, so no crypto is resolved
        // and the checksum flag is ignored.
        if (BackupSet.usePlainFileInputStream) {
            return new PassthroughStream(inputStream, chunkIndex);
        }

        // Called for its side effect: it fills the lazily resolved crypto field. The next lines
        // read that field directly and would otherwise meet null on a fresh set.
        getCrypto();// initialize crypto variable

        // The checksum argument is set on the shared crypto as its compress flag before
        // initEncryptCipher runs. Other streams using the same crypto therefore see the new flag
        // as well.
        crypto.setCompress(checksum);
        // A null cipher is possible; only the non-checksum branch below reads it.
        CipherEngine cipher = crypto.initEncryptCipher();
        // The copier is wrapped in before the branch, so every stream type below reads through it
        // and copies at most bufferLen as CopyingInputStream defines.
        if (bufferOutputStream != null) {
            // Copy the read bytes to the external output as well
            inputStream = new CopyingInputStream(inputStream, bufferOutputStream, bufferLen);
        }

        // Which stream is returned: checksum true gives a CryptoInputStream over the crypto.
        // Checksum false with no cipher gives a PlainInputStream, and checksum false with a cipher
        // gives a ChecksumInputStream. The last two also receive the context's stream config.
        if (checksum) {
            return new CryptoInputStream(inputStream, crypto, chunkIndex);
        } else {
            if (cipher == null) {
                return new PlainInputStream(inputStream, chunkIndex,
                        context.getStreamConfig());
            } else {
                return new ChecksumInputStream(inputStream, cipher, chunkIndex,
                        context.getStreamConfig());
            }
        }
    }

    /**
     * Prunes a list of paths by removing paths nested under other paths of the list. For a
     * selection like C:\temp\abc\def and C:\temp\ the first path is removed.
     */
    public void pruneNestedPaths(List sortedList, boolean ignoreCase) {
        // Compares every pair with i < j. When both name the same file, the later entry is
        // dropped. When one path lies under the other, the nested one is dropped unless both share
        // the same non-null parent. After any removal the scan restarts through recursion, so the
        // recursion depth equals the number of removals. Example: in ["C:\temp\",
        // "C:\temp\abc\def"], the second entry lies under the first and their parents
        // "C:\temp\abc" and "C:\" differ, so the second is removed.
        for (int i = 0; i < sortedList.size(); i++) {
            for (int j = i + 1; j < sortedList.size(); j++) {
                String curPath = (String) sortedList.get(i);
                String nextPath = (String) sortedList.get(j);

                File curFile = new File(curPath);
                File nextFile = new File(nextPath);
                // On Windows File.equals ignores case, so "C:\Data" and "c:\data" count as the
                // same here whatever ignoreCase says.
                if (curFile.equals(nextFile)) {
                    // Same path in two representations, keep the first entry
                    sortedList.remove(j);
                    pruneNestedPaths(sortedList, ignoreCase);
                    return;// we need to restart to get correct order
                } else {
                    // isPathPrefix(cur, next) holds when next is cur itself or one of its
                    // ancestors, so the entry at i is the nested one and is the one removed.
                    if (isPathPrefix(curPath, nextPath, ignoreCase)) {
                        // The same-parent guard keeps pairs that differ only in letter case on a
                        // case-sensitive platform. For example, "/A" and "/a" with ignoreCase set
                        // pass the prefix test but share the parent "/", so both stay.
                        if (nextFile.getParentFile() == null || curFile.getParentFile() == null || !curFile.getParentFile().equals(nextFile.getParentFile())) {
                            sortedList.remove(i);
                            pruneNestedPaths(sortedList, ignoreCase);
                            return;// we need to restart to get correct order
                        }
                    } else if (isPathPrefix(nextPath, curPath, ignoreCase)) {
                        if (nextFile.getParentFile() == null || curFile.getParentFile() == null || !curFile.getParentFile().equals(nextFile.getParentFile())) {
                            // The mirror case: the entry at j lies under the entry at i, so j is
                            // removed, with the same same-parent guard.
                            sortedList.remove(j);
                            pruneNestedPaths(sortedList, ignoreCase);
                            return;// we need to restart to get correct order
                        }
                    }
                }
            }
        }
    }

    /*
     * Collects the selected paths and the selection filter paths and prunes nested entries.
     */
    public List collectSelectedPaths(boolean ignoreCase) {
        // Gathers candidate folders from the included paths and from the filter paths, then prunes
        // nested entries so that only the outermost folders remain. The result keeps the input
        // order, apart from the entries removed.
        ArrayList selectedPaths = new ArrayList(128);

        for (int i = 0; i < includedPaths.size(); i++) {
            String curPath = (String) includedPaths.get(i);
            File file = new File(curPath);
            // Included paths that no longer exist are skipped, and a file contributes its parent
            // folder. For example, "C:\docs\a.txt" becomes "C:\docs".
            if (FileOps.exists(file)) {
                if (FileOps.isFile(file)) {
                    curPath = file.getParent();
                }

                if (Platform.IS_WINDOWS) {
                    try {
                        // On Windows the path is made canonical so that letter case and relative
                        // parts match the other entries. If that fails, the message is printed and
                        // the path is kept unchanged.
                        curPath = new File(curPath).getCanonicalPath();
                    } catch (IOException ex) {
                        System.out.println(ex.getMessage());
                    }
                }
                selectedPaths.add(curPath);
            }
        }

        // Do the same for selection filters
        for (int i = 0; i < selectionFilters.size(); i++) {
            FilterRule curRule = (FilterRule) selectionFilters.get(i);
            String curPath = curRule.getPath();

            // A trailing separator is cut unless the path is a root with no parent. So "C:\temp\"
            // becomes "C:\temp", while "C:\" stays as it is.
            if (new File(curPath).getParentFile() != null && curPath.endsWith(java.io.File.separator)) {
                curPath = curPath.substring(0, curPath.length() - 1);
            }

            // Parsed as (does not start with "\\\\" and does not start with "/") or (is neither
            // exactly "\\\\" nor "/", and its parent string is neither of them). Relative and
            // drive-letter paths are therefore always taken. Paths rooted at "/" or "\\\\" are
            // taken only from two levels down: "/home", whose parent is "/", is skipped, while
            // "/home/u" is kept.
            if (!curPath.startsWith("\\\\") && !curPath.startsWith("/")
                    || !"\\\\".equals(curPath) && !"/".equals(curPath)
                            && !new File(curPath).getParent().equals("\\\\")
                            && !new File(curPath).getParent().equals("/")) {

                File file = new File(curPath);
                if (Platform.IS_WINDOWS) {
                    try {
                        // On Windows the canonical form is used, falling back to the absolute form
                        // if canonicalization throws.
                        curPath = file.getCanonicalPath();
                    } catch (Exception ex) {
                        curPath = file.getAbsolutePath();
                    }
                }

                selectedPaths.add(curPath);
            }
        }

        // The list is pruned in place, and that same list is returned.
        pruneNestedPaths(selectedPaths, ignoreCase);
        return selectedPaths;
    }

    /** Returns true if an existing file is matched (result 0 or 1) by a selection filter. */
    public boolean matchesSelectionFilter(File file) {
        // Rules are checked in list order, and the first one that returns 0 or 1 decides. A null
        // or missing file never matches, and an empty filter list gives false.
        for (int i = 0; i < selectionFilters.size(); i++) {
            FilterRule curRule = (FilterRule) selectionFilters.get(i);
            int matchResult = -1;

            if (file != null && FileOps.exists(file)) {

                matchResult = curRule.getStatus(file);
                if (matchResult == 0 || matchResult == 1)
                    return true;
            }
        }
        return false;
    }

    /** Returns true of path is partially selected for backup. */
    public boolean isIncludedPath(String path) {
        // Partial means some included or excluded entry lies strictly below the path. An entry
        // equal to the path itself does not count.
        return isPartiallySelected(path, includedPaths, excludedPaths);
    }

    /** Returns true of path is partially selected for backup. */
    public boolean isPartiallySelected(String path, ArrayList alSelected, ArrayList alDeselected) {
        // Letter case is ignored in the prefix test only on Windows.
        return isPartiallySelected(path, alSelected, alDeselected, Platform.IS_WINDOWS);
    }

    /** Returns true of path is partially selected for backup. */
    public boolean isPartiallySelected(String path, ArrayList alSelected, ArrayList alDeselected,
            boolean ignoreCase) {
        // Drive roots such as "C:\", and the bare roots "\\\\" and "/", keep their trailing
        // separator. Any other path loses one trailing separator so that it compares the same way
        // the listed entries do.
        boolean isRoot = (Platform.IS_WINDOWS && path.endsWith(":\\")) ? true : false;
        boolean isOtherRoot = (Platform.HAS_DRIVE_ROOTS && path.endsWith(":\\")) ? true : false;

        // Strip the last "/" or "\" unless the path is a root
        if (isRoot || path.equals("\\\\") || path.equals("/") || isOtherRoot) {
            // do nothing with path here
        } else {
            if (path.endsWith("\\")) {
                path = path.substring(0, path.lastIndexOf("\\"));
            } else if (path.endsWith("/")) {
                path = path.substring(0, path.lastIndexOf("/"));
            }
        }

        AppLog.debug("BackupSet", "isPartial", path);
        for (int i = 0; i < alSelected.size(); i++) {
            String selected = (String) alSelected.get(i);
            AppLog.debug("BackupSet", "isPartial : " + "alselected" + " selected", selected);
            // isPathPrefix(selected, path) requires the path to be the selected entry itself or
            // one of its ancestors. The length test that follows keeps only strict descendants.
            if (isPathPrefix(selected, path, ignoreCase)) {
                if (selected.length() > path.length()) {
                    // Walks up the selected entry's ancestors with FileOps.getParent until null;
                    // meeting the path means the path is partial. Example: included "C:\data\a"
                    // and path "C:\data\" give the stripped "C:\data", which is an ancestor of the
                    // entry, so the result is true. The equality here folds case by platform
                    // rather than by ignoreCase.
                    for (String parent = selected; parent != null; parent = FileOps.getParent(parent)) {
                        if (Platform.IS_WINDOWS) {
                            if (parent.equalsIgnoreCase(path)) {
                                return true;
                            }
                        } else {
                            AppLog.debug("BackupSet", "isPartial : " + "alselected" + " selected parent",
                                    parent);
                            if (parent.equals(path)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        // An exclusion below the path also makes it partial, since the path's subtree is then only
        // partly chosen.
        for (int i = 0; i < alDeselected.size(); i++) {
            String deselected = (String) alDeselected.get(i);
            AppLog.debug("BackupSet", "isPartial : " + "alDeselected" + " Deselected ", deselected);
            if (isPathPrefix(deselected, path, ignoreCase)) {
                if (deselected.length() > path.length()) {
                    for (String parent = deselected; parent != null; parent = FileOps.getParent(parent)) {
                        AppLog.debug("BackupSet", "isPartial : " + "alDeselected" + " Deselected parent", parent);
                        if (Platform.IS_WINDOWS) {
                            if (parent.equalsIgnoreCase(path)) {
                                return true;
                            }
                        } else {
                            if (parent.equals(path)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        // Also the result when both lists are empty.
        return false;
    }

    /** Returns true if file is selected for backup. */
    public boolean isSelectedFile(File f) {
        // Uses the path exactly as the File was given, not its canonical form, so the list entries
        // must be written the same way.
        String path = f.getPath();
        return isSelectedPath(path);
    }

    /** Returns true if file is selected for backup. */
    public boolean isSelectedPath(String path) {
        return isSelected(path, includedPaths, excludedPaths, selectionFilters);
    }

    /** Returns true if path is selected for backup. */
    public boolean isSelected(String path, ArrayList alSelected, ArrayList alDeselected,
            ArrayList alFilters) {
        return isSelected(path, alSelected, alDeselected, alFilters, Platform.IS_WINDOWS);
    }

    /** Returns true if path is selected for backup. */
    public boolean isSelected(String path, ArrayList alSelected, ArrayList alDeselected,
            ArrayList alFilters, boolean ignoreCase) {
        // Root paths keep their trailing separator; any other path loses one so it matches the
        // list entries.
        boolean isRoot = (Platform.IS_WINDOWS && path.endsWith(":\\")) ? true : false;
        boolean isOtherRoot = (Platform.HAS_DRIVE_ROOTS && path.endsWith(":\\")) ? true : false;

        // Strip the last "/" or "\" unless the path is a root
        if (isRoot || isOtherRoot || path.equals("\\\\") || path.equals("/")) {
            // do nothing with path here
        } else {
            if (path.endsWith("\\")) {
                path = path.substring(0, path.lastIndexOf("\\"));
            } else if (path.endsWith("/")) {
                path = path.substring(0, path.lastIndexOf("/"));
            }
        }

        // Filter result 0 means included, 1 means excluded
        int matchResult = matchIndex(path, alFilters);

        // The filters decide first. Only when their status is neither 0 nor 1 do the included and
        // excluded lists matter.
        if (matchResult == 0) {
            return true;
        } else if (matchResult == 1) {
            return false;
        }

        AppLog.debug("BackupSet", "isSelected", path);

        // The one-element arrays act as out-parameters. findMatchingSelection reports the longest
        // included ancestor-or-self in matched[0]. markDeselected then sets selected[0] to false
        // if a longer excluded ancestor-or-self exists. Example: with included "C:\data" and
        // excluded "C:\data\tmp", the path "C:\data\tmp\x.log" first matches "C:\data" (7
        // characters) and then "C:\data\tmp" (11 > 7), so it is unselected. "C:\data\doc" stays
        // selected.
        String[] matched = new String[1];
        boolean select = findMatchingSelection(path, alSelected, matched, ignoreCase);
        boolean[] selected = new boolean[] { select };
        markDeselected(path, alDeselected, matched[0], selected, ignoreCase);

        return selected[0];
    }

    /**
     * Runs the filters against the path as a real file. For the two Lotus types, the tree path
     * under the manager's virtual data folder is first mapped onto the real data folder; other
     * types use the path unchanged. -1 means no filter decision.
     */
    public int matchIndex(String path, ArrayList alFilters) {
        int matchResult = -1;
        File file;
        if ("Lotus Domino".equals(this.backupType)) {
            // Example with "\" as separator: DOMINO_DATA_DIR + "\mail\a.nsf" is reduced to
            // "mail\a.nsf" and then becomes the real data folder + "\mail\a.nsf".
            String processedPath = StringUtil.removePrefix(path, DominoBackupManager.DOMINO_DATA_DIR);
            processedPath = StringUtil.removePrefix(processedPath, File.separator);
            try {
                // The data folder is looked up only once and kept in dataDirCache, so later calls
                // skip the manager.
                if (this.dataDirCache == null) {
                    this.dataDirCache = LotusBackupManager.getDominoManager(this.getEncodingName(),
                            context.getInstallDir().getCanonicalPath()).getDataDir();
                    this.dataDirCache = StringUtil.removeSuffix(this.dataDirCache, File.separator);
                }
                processedPath = this.dataDirCache + File.separator + processedPath;
            } catch (Throwable e) {
                e.printStackTrace();
                return matchResult;
            }
            file = new File(processedPath);
            matchResult = FilterRule.getFilterStatus(alFilters, file);
        } else if ("Lotus Notes".equals(this.backupType)) {
            String processedPath = StringUtil.removePrefix(path, LotusNotesBackup2.DATA_DIR_PATH);
            processedPath = StringUtil.removePrefix(processedPath, File.separator);
            try {
                if (this.dataDirCache == null) {
                    this.dataDirCache = LotusBackupManager.getNotesManager(this.getEncodingName(),
                            context.getInstallDir().getCanonicalPath()).getDataDir();
                    this.dataDirCache = StringUtil.removeSuffix(this.dataDirCache, File.separator);
                }
                processedPath = this.dataDirCache + File.separator + processedPath;
            } catch (Throwable e) {
                // For "Lotus Notes" a failure is printed and the method carries on. The filters
                // then run against the path with only the prefix stripped.
                e.printStackTrace();
            }
            file = new File(processedPath);
            matchResult = FilterRule.getFilterStatus(alFilters, file);
        } else {
            file = new File(path);
            matchResult = FilterRule.getFilterStatus(alFilters, file);
        }
        return matchResult;
    }

    /**
     * Scans all included entries and keeps the longest one that is the path itself or an ancestor
     * of it, whatever the list order. A null list gives no match. The chosen entry, or "" when
     * there is none, is written to matched[0].
     */
    public boolean findMatchingSelection(String path, ArrayList alSelected, String[] matched, boolean ignoreCase) {
        boolean select = false;
        String matchedPath = "";
        for (int i = 0; alSelected != null && i < alSelected.size(); i++) {
            String selected = (String) alSelected.get(i);
            // The length test lets a later, longer ancestor replace an earlier, shorter one. For
            // "C:\data\docs\x", for example, "C:\data" is replaced by "C:\data\docs".
            if (isPathPrefix(path, selected, ignoreCase) && path.length() >= selected.length()
                    && matchedPath.length() < selected.length()) {
                // Walks up from the path itself with FileOps.getParent until an ancestor equals
                // the entry; ignoreCase chooses the kind of string comparison.
                for (String parent = path; parent != null; parent = FileOps.getParent(parent)) {
                    if (ignoreCase) {
                        if (parent.equalsIgnoreCase(selected)) {
                            matchedPath = selected;
                            if (matchedPaths != null)
                                matchedPaths.put(selected, "");
                            select = true;
                            break;
                        }
                    } else {
                        if (parent.equals(selected)) {
                            matchedPath = selected;
                            if (matchedPaths != null)
                                matchedPaths.put(selected, "");
                            select = true;
                            break;
                        }
                    }
                }
            }
        }
        // The match is handed to markDeselected, which only considers exclusions longer than it.
        matched[0] = matchedPath;
        return select;
    }

    public void markDeselected(String path, ArrayList alDeselected, String matchedPath, boolean[] selected, boolean ignoreCase) {
        for (int i = 0; alDeselected != null && i < alDeselected.size(); i++) {
            String deselected = (String) alDeselected.get(i);
            // Only exclusions longer than the current match that lie on the path's ancestor chain
            // can unselect the path. A hit only ever sets selected[0] to false and never back to
            // true, so list order does not change the outcome. The equality folds case by
            // platform; a null list does nothing.
            if (isPathPrefix(path, deselected, ignoreCase) && path.length() >= deselected.length()
                    && matchedPath.length() < deselected.length()) {
                for (String parent = path; parent != null; parent = FileOps.getParent(parent)) {
                    if (Platform.IS_WINDOWS) {
                        if (parent.equalsIgnoreCase(deselected)) {
                            matchedPath = deselected;
                            selected[0] = false;
                            break;
                        }
                    } else {
                        if (parent.equals(deselected)) {
                            matchedPath = deselected;
                            selected[0] = false;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * A variant in which the path counts as selected unless a filter or an excluded
     * ancestor-or-self says otherwise. The included list is not consulted and no trailing
     * separator is stripped.
     */
    public boolean isSelectedWithDefault(String path, boolean ignoreCase) {
        ArrayList alSelected = this.includedPaths;
        ArrayList alDeselected = this.excludedPaths;
        ArrayList alFilters = this.selectionFilters;

        int matchResult = matchIndex(path, alFilters);
        if (matchResult == 0) {
            return true;
        } else if (matchResult == 1) {
            return false;
        }
        String matchedPath = "";
        boolean[] selected = new boolean[] { true };
        // With the starting match set to "", any non-empty matching exclusion unselects the path.
        // For example, excluded "C:\tmp" makes "C:\tmp\a" false, while "C:\other" stays true.
        markDeselected(path, alDeselected, matchedPath, selected, ignoreCase);
        return selected[0];
    }

    // Updates the selection of the path until it ends up selected.
    public void toggleSelection(String path) {
        // Each updateSelection call moves the path one step: (not partial, unselected) becomes
        // selected, and (not partial, selected) becomes unselected. (Partial, unselected) becomes
        // not partial and unselected, and (partial, selected) expands into partial and unselected.
        // The number of calls below is chosen so the path lands on selected and not partial.
        boolean isSelect = isSelectedPath(path), isPartSelect = isIncludedPath(path);

        // Already fully selected, so nothing changes.
        if (!isPartSelect && isSelect)
            return; // already selected

        else if (!isPartSelect && !isSelect)
            updateSelection(path);

        else if (isPartSelect && !isSelect) {
            // Partial and unselected: the first step clears what is below the path, and the second
            // selects it.
            updateSelection(path);
            updateSelection(path);
        } else if (isPartSelect && isSelect) {
            // Partial and selected: the steps go through expand, then clear, then select, which is
            // three calls in all.
            updateSelection(path);
            updateSelection(path);
            updateSelection(path);
        }
    }

    // Updates the selection of the path until it ends up deselected.
    public void reselectPath(String path) {
        // The counterpart of toggleSelection: the steps are counted so the path lands on
        // unselected and not partial.
        boolean isSelect = isSelectedPath(path), isPartSelect = isIncludedPath(path);

        if (!isPartSelect && !isSelect)
            return; // already deselected

        else if (!isPartSelect && isSelect)
            updateSelection(path);

        else if (isPartSelect && !isSelect)
            updateSelection(path);

        else if (isPartSelect && isSelect) {
            // The first step expands the path, and the state is read again. A second step is taken
            // only if that first step left the path partial and unselected; a failed listing, for
            // example, leaves the state as it was.
            updateSelection(path);
            boolean isSelectNow = isSelectedPath(path), isPartSelectNow = isIncludedPath(path);
            if (isPartSelectNow && !isSelectNow)
                updateSelection(path);
        }
    }

    /**
     * Toggles the selection state of a path, using the handler for the backup type.
     */
    public void updateSelection(String path) {
        // Root paths keep their trailing separator; any other path loses one before it is
        // dispatched.
        boolean isRoot = (Platform.IS_WINDOWS && path.endsWith(":\\"));
        boolean isOtherRoot = (Platform.HAS_DRIVE_ROOTS && path.endsWith(":\\"));

        // Strip the last "/" or "\" unless the path is a root
        if (isRoot || path.equals("\\\\") || path.equals("/") || isOtherRoot) {
            // do nothing with path here
        } else {
            if (path.endsWith("\\")) {
                path = path.substring(0, path.lastIndexOf("\\"));
            } else if (path.endsWith("/")) {
                path = path.substring(0, path.lastIndexOf("/"));
            }
        }

        // Dispatch uses exact backupType strings. Any other value, including "FILE", goes to the
        // file handler at the end.
        if ("Microsoft SQL Server".equals(this.backupType)) {
            updateSqlServerSelection(path);
        } else if ("Microsoft Exchange Server".equals(this.backupType)) {
            updateExchangeSelection(path);
        } else if ("Oracle Database Server".equals(this.backupType)) {
            updateOracleSelection(path);
        } else if ("Lotus Domino".equals(this.backupType)) {
            updateLotusDominoSelection(path);
        } else if ("Lotus Notes".equals(this.backupType)) {
            updateLotusNotesSelection(path);
        } else if ("MySQL".equals(this.backupType)) {
            updateMySqlSelection(path);
        } else if ("Microsoft Exchange Mail".equals(this.backupType)) {
            updateExchangeMailSelection(path);
        } else if ("Microsoft Exchange Mail (MAPI)".equals(this.backupType)) {
            updateMapiSelection(path);
        } else {
            updateFileSelection(path);
        }
    }

    /**
     * Letter case is ignored in the handler's prefix tests only on Windows.
     */
    private void updateSqlServerSelection(String path) {
        applySqlServerSelection(path, Platform.IS_WINDOWS);
    }

    /**
     * A four-way step shared in outline by every handler, keyed on (partial, selected). (No, no)
     * selects the path, and (no, yes) deselects it. (Yes, no) clears everything listed below the
     * path, and (yes, yes) expands the path into its children.
     */
    private void applySqlServerSelection(String path, boolean ignoreCase) {
        boolean isSelect = isSelectedPath(path);
        boolean isPartSelect = isIncludedPath(path);

        if (!isPartSelect && !isSelect) { // Select this item
            int index = 0;
            // If the path is excluded, removing that exclusion re-selects it through its included
            // ancestor, so nothing is added to the included list. The match is exact and
            // case-sensitive here.
            for (index = 0; index < excludedPaths.size(); index++) {
                if (path.equals((String) excludedPaths.get(index))) {
                    // Remove item from excluded and reselect it
                    excludedPaths.remove(index);
                    return;
                }
            }

            // We want to include this item
            includedPaths.add(path);
        } else if (!isPartSelect && isSelect) { // Deselect this item
            // A path that is listed itself is deselected by unlisting it. Otherwise it was
            // selected through an ancestor and needs an exclusion of its own.
            int index = indexOfItem(includedPaths, path);
            if (index != -1) {
                // Remove from selection list
                includedPaths.remove(index);
            } else {
                // Add it to the exclusion list
                excludedPaths.add(path);
            }
        } else if (isPartSelect && !isSelect) { // Select this item and everything below it
            // Remove child items from includedPaths
            for (int index = 0; index < includedPaths.size();) {
                // Removes each included entry that is the path or lies below it. The index
                // advances only when nothing was removed, because a removal shifts the next
                // element into the current slot.
                String tmpPath = (String) includedPaths.get(index);
                if (isPathPrefix(tmpPath, path, ignoreCase) && tmpPath.length() >= path.length()) {
                    // The separator test confirms that the path text ends at a whole name inside
                    // the entry. An equal-length entry is the path itself.
                    if (tmpPath.length() <= path.length() || tmpPath.charAt(path.length()) == File.separatorChar) {
                        includedPaths.remove(index);
                    } else {
                        index++;
                    }
                } else {
                    index++;
                }
            }

            // Remove child items from excludedPaths
            for (int index = 0; index < excludedPaths.size();) {
                // The same sweep over the exclusions, so no stale exclusion remains below the
                // path.
                String tmpPath = (String) excludedPaths.get(index);
                if (isPathPrefix(tmpPath, path, ignoreCase) && tmpPath.length() >= path.length()) {
                    if (tmpPath.length() <= path.length() || tmpPath.charAt(path.length()) == File.separatorChar) {
                        excludedPaths.remove(index);
                    } else {
                        index++;
                    }
                } else {
                    index++;
                }
            }

            // After the sweep, an included ancestor may still select the path, and the path is
            // then excluded itself. Either way it ends unselected with nothing listed below it,
            // unless a filter status selects it.
            if (isSelectedPath(path)) {
                excludedPaths.add(path);
            }
        } else if (isPartSelect && isSelect) { // Expand the selected item into its children
            SqlServerBackupHelper helper;
            try {
                helper = new SqlServerBackupHelper();

                // A path with no separator is the top node. Its instances are listed, and each
                // becomes "Microsoft SQL Server" + separator + instance. A child that is already
                // excluded is un-excluded rather than added.
                if (path.indexOf(java.io.File.separator) == -1) {// Instance
                    ArrayList instances = helper.listInstances(this.getDatabaseHost(), this.getDatabaseUser());
                    for (int i = 0; i < instances.size(); i++) {
                        String instance = (String) instances.get(i);
                        String newPath = ("Microsoft SQL Server") + java.io.File.separator + instance;
                        int index = indexOfItem(excludedPaths, newPath);
                        if (index != -1) {
                            // Remove from exclusion list
                            excludedPaths.remove(index);
                        } else {
                            // Add it to the inclusion list
                            includedPaths.add(newPath);
                        }
                    }
                } else {// Database
                    // Below the top node, the text after the top-node prefix is examined. If it
                    // contains no separator, the path is only dropped from the included list and
                    // the method returns. Otherwise that text is passed to listDatabases as the
                    // instance.
                    String instance = StringUtil.removePrefix(path, ("Microsoft SQL Server") + java.io.File.separator);
                    instance = StringUtil.removeSuffix(instance, File.separator);
                    if (instance.indexOf(java.io.File.separator) == -1) {
                        includedPaths.remove(path);
                        return;
                    }
                    new ArrayList();
                    for (Object item : helper.listDatabases(this.getDatabaseHost(), this.getDatabaseUser(), instance)) {
                        if (!(item instanceof SQLServerMgr.SQLDataBase))
                            continue;
                        String database = ((SQLServerMgr.SQLDataBase) item).getDataBaseName();
                        // The database named tempdb is never added to either list.
                        if ("tempdb".equals(database))
                            continue;
                        String newPath = ("Microsoft SQL Server") + java.io.File.separator + instance + java.io.File.separator + database;
                        int index = indexOfItem(excludedPaths, newPath);
                        if (index != -1) {
                            // Remove from exclusion list
                            excludedPaths.remove(index);
                        } else {
                            // Add it to the inclusion list
                            includedPaths.add(newPath);
                        }
                    }
                }
                // The expanded path itself leaves the included list, since its children now carry
                // the selection.
                includedPaths.remove(path);
            } catch (Exception e2) {
                // A listing failure prints the trace and returns, leaving the lists as far as they
                // had been changed.
                e2.printStackTrace();
                return;
            }

            // If the nearest included ancestor is the path itself, it is unlisted; otherwise the
            // selection came from above and the path gets its own exclusion. The added children
            // are longer than that exclusion, so markDeselected never lets it override them.
            if (findSelectedAncestor(path, ignoreCase).length() == path.length())
                includedPaths.remove(path);
            else
                excludedPaths.add(path);
        }
    }

    private void updateExchangeSelection(String path) {
        applyExchangeSelection(path, Platform.IS_WINDOWS);
    }

    /**
     * The first three steps match the other handlers; expansion asks the Exchange backup manager
     * for the nodes below the path.
     */
    private void applyExchangeSelection(String path, boolean ignoreCase) {
        boolean isSelect = isSelectedPath(path);
        boolean isPartSelect = isIncludedPath(path);

        if (!isPartSelect && !isSelect) { // Select this item
            int index = 0;
            for (index = 0; index < excludedPaths.size(); index++) {
                if (path.equals((String) excludedPaths.get(index))) {
                    // Remove item from excluded and reselect it
                    excludedPaths.remove(index);
                    return;
                }
            }
            // We want to include this item
            includedPaths.add(path);
        } else if (!isPartSelect && isSelect) { // Deselect this item
            int index = indexOfItem(includedPaths, path);
            if (index != -1) {
                // Remove from selection list
                includedPaths.remove(index);
            } else {
                // Add it to the exclusion list
                excludedPaths.add(path);
            }
        } else if (isPartSelect && !isSelect) { // Select this item and everything below it
            // Remove child items from includedPaths
            for (int index = 0; index < includedPaths.size();) {
                String tmpPath = (String) includedPaths.get(index);
                if (isPathPrefix(tmpPath, path, ignoreCase) && tmpPath.length() >= path.length()) {
                    if (tmpPath.length() <= path.length() || tmpPath.charAt(path.length()) == File.separatorChar) {
                        includedPaths.remove(index);
                    } else {
                        index++;
                    }
                } else {
                    index++;
                }
            }

            // Remove child items from excludedPaths
            for (int index = 0; index < excludedPaths.size();) {
                String tmpPath = (String) excludedPaths.get(index);
                if (isPathPrefix(tmpPath, path, ignoreCase) && tmpPath.length() >= path.length()) {
                    if (tmpPath.length() <= path.length() || tmpPath.charAt(path.length()) == File.separatorChar) {
                        excludedPaths.remove(index);
                    } else {
                        index++;
                    }
                } else {
                    index++;
                }
            }
            if (isSelectedPath(path)) {
                excludedPaths.add(path);
            }
        } else if (isPartSelect && isSelect) { // Expand the selected item into its children
            try {
                // The tree path minus its top-node prefix and the following separator is the
                // manager's relative name. Each listed node is then added back as top node +
                // separator + relative name + separator + node name.
                String relativeName = StringUtil.removePrefix(StringUtil.removePrefix(path, "Microsoft Exchange Server"), File.separator);
                // A new event object is passed with each request for the manager.
                MSExchangeBackupManager mgr = MSExchangeBackupManager.getInstance(new MSExchangeBackupEvent());
                for (MSExchangeBackupManager.Node rco : (Collection<MSExchangeBackupManager.Node>) mgr.list(relativeName)) {
                    String sName = "Microsoft Exchange Server" + File.separator + relativeName + File.separator + rco.getName();
                    int index = indexOfItem(excludedPaths, sName);
                    if (index != -1) {
                        // Remove from exclusion list
                        excludedPaths.remove(index);
                    } else {
                        // Add it to the inclusion list
                        includedPaths.add(sName);
                    }
                }
                // The same nearest-ancestor rule as the other handlers decides between unlisting
                // the path and excluding it.
                if (findSelectedAncestor(path, ignoreCase).length() == path.length())
                    includedPaths.remove(path);
                else
                    excludedPaths.add(path);
            } catch (Exception e) {
                // Any failure prints the trace, and the lists stay as far as they had been
                // changed.
                e.printStackTrace();
            }
        }
    }

    /** Updates a selected/deselected Lotus Domino file or directory. */
    private void updateLotusDominoSelection(String path) {
        applyLotusDominoSelection(path, Platform.IS_WINDOWS);
    }

    /**
     * Domino handler: expansion lists files through the Domino manager, found by the set's
     * encoding and the canonical install folder.
     */
    private void applyLotusDominoSelection(String path, boolean ignoreCase) {
        boolean isSelect = isSelectedPath(path);
        boolean isPartSelect = isIncludedPath(path);

        if (!isPartSelect && !isSelect) { // Select this item
            int index = 0;
            for (index = 0; index < excludedPaths.size(); index++) {
                if (path.equals((String) excludedPaths.get(index))) {
                    // Remove item from excluded and reselect it
                    excludedPaths.remove(index);
                    return;
                }
            }

            // We want to include this item
            includedPaths.add(path);
        } else if (!isPartSelect && isSelect) { // Deselect this item
            int index = indexOfItem(includedPaths, path);
            if (index != -1) {
                // Remove from selection list
                includedPaths.remove(index);
            } else {
                // Add it to the exclusion list
                excludedPaths.add(path);
            }
        } else if (isPartSelect && !isSelect) { // Select this item and everything below it
            // Remove child items from includedPaths
            for (int index = 0; index < includedPaths.size();) {
                String tmpPath = (String) includedPaths.get(index);
                if (isPathPrefix(tmpPath, path, ignoreCase) && tmpPath.length() >= path.length()) {
                    if (tmpPath.length() <= path.length() || tmpPath.charAt(path.length()) == File.separatorChar) {
                        includedPaths.remove(index);
                    } else {
                        index++;
                    }
                } else {
                    index++;
                }
            }

            // Remove child items from excludedPaths
            for (int index = 0; index < excludedPaths.size();) {
                String tmpPath = (String) excludedPaths.get(index);
                if (isPathPrefix(tmpPath, path, ignoreCase) && tmpPath.length() >= path.length()) {
                    if (tmpPath.length() <= path.length() || tmpPath.charAt(path.length()) == File.separatorChar) {
                        excludedPaths.remove(index);
                    } else {
                        index++;
                    }
                } else {
                    index++;
                }
            }

            if (isSelectedPath(path)) {
                excludedPaths.add(path);
            }
        } else if (isPartSelect && isSelect) { // Expand the selected item into its children
            try {
                // The tree path minus the virtual data folder prefix and separator is the
                // manager's relative name. Each child's relative file path is added back under the
                // virtual data folder.
                String relativeName = StringUtil.removePrefix(StringUtil.removePrefix(path, DominoBackupManager.DOMINO_DATA_DIR), File.separator);
                LotusFile[] children = LotusBackupManager.getDominoManager(this.getEncodingName(),
                        context.getInstallDir().getCanonicalPath())
                        .listFiles(relativeName);
                // A null child array adds nothing. A failure anywhere in the expansion is caught
                // without any message.
                for (int i = 0; children != null && i < children.length; i++) {
                    String sName = DominoBackupManager.DOMINO_DATA_DIR + File.separator + children[i].getRelativeFilePath();
                    int index = indexOfItem(excludedPaths, sName);
                    if (index != -1) {
                        // Remove from exclusion list
                        excludedPaths.remove(index);
                    } else {
                        // Add it to the inclusion list
                        includedPaths.add(sName);
                    }
                }
                // The same nearest-ancestor rule: unlist the path if it is listed itself,
                // otherwise exclude it.
                if (findSelectedAncestor(path, ignoreCase).length() == path.length())
                    includedPaths.remove(path);
                else
                    excludedPaths.add(path);
            } catch (Exception e) {
            }
        }
    }

    /** Updates a selected/deselected Lotus Notes file or directory. */
    private void updateLotusNotesSelection(String path) {
        applyLotusNotesSelection(path, Platform.IS_WINDOWS);
    }

    /**
     * Notes handler: the same steps as the Domino one, using the Notes manager and the Notes data
     * folder prefix.
     */
    private void applyLotusNotesSelection(String path, boolean ignoreCase) {
        boolean isSelect = isSelectedPath(path);
        boolean isPartSelect = isIncludedPath(path);

        if (!isPartSelect && !isSelect) { // Select this item
            int index = 0;
            for (index = 0; index < excludedPaths.size(); index++) {
                if (path.equals((String) excludedPaths.get(index))) {
                    // Remove item from excluded and reselect it
                    excludedPaths.remove(index);
                    return;
                }
            }

            // We want to include this item
            includedPaths.add(path);
        } else if (!isPartSelect && isSelect) { // Deselect this item
            int index = indexOfItem(includedPaths, path);
            if (index != -1) {
                // Remove from selection list
                includedPaths.remove(index);
            } else {
                // Add it to the exclusion list
                excludedPaths.add(path);
            }
        } else if (isPartSelect && !isSelect) { // Select this item and everything below it
            // Remove child items from includedPaths
            for (int index = 0; index < includedPaths.size();) {
                String tmpPath = (String) includedPaths.get(index);
                if (isPathPrefix(tmpPath, path, ignoreCase) && tmpPath.length() >= path.length()) {
                    if (tmpPath.length() <= path.length() || tmpPath.charAt(path.length()) == File.separatorChar) {
                        includedPaths.remove(index);
                    } else {
                        index++;
                    }
                } else {
                    index++;
                }
            }

            // Remove child items from excludedPaths
            for (int index = 0; index < excludedPaths.size();) {
                String tmpPath = (String) excludedPaths.get(index);
                if (isPathPrefix(tmpPath, path, ignoreCase) && tmpPath.length() >= path.length()) {
                    if (tmpPath.length() <= path.length() || tmpPath.charAt(path.length()) == File.separatorChar) {
                        excludedPaths.remove(index);
                    } else {
                        index++;
                    }
                } else {
                    index++;
                }
            }

            if (isSelectedPath(path)) {
                excludedPaths.add(path);
            }
        } else if (isPartSelect && isSelect) { // Expand the selected item into its children
            try {
                // The relative name is the tree path minus the Notes data folder prefix and
                // separator; the children are added back under that prefix.
                String relativeName = StringUtil.removePrefix(StringUtil.removePrefix(path, LotusNotesBackup2.DATA_DIR_PATH), File.separator);
                LotusFile[] children = LotusBackupManager.getNotesManager(this.getEncodingName(),
                        context.getInstallDir().getCanonicalPath())
                        .listFiles(relativeName);
                for (int i = 0; children != null && i < children.length; i++) {
                    String sName = LotusNotesBackup2.DATA_DIR_PATH + File.separator + children[i].getRelativeFilePath();
                    int index = indexOfItem(excludedPaths, sName);
                    if (index != -1) {
                        // Remove from exclusion list
                        excludedPaths.remove(index);
                    } else {
                        // Add it to the inclusion list
                        includedPaths.add(sName);
                    }
                }
                // The same nearest-ancestor rule. Failures in this expansion are caught without
                // any message.
                if (findSelectedAncestor(path, ignoreCase).length() == path.length())
                    includedPaths.remove(path);
                else
                    excludedPaths.add(path);
            } catch (Exception e) {
            }
        }
    }

    /** Updates a selected/deselected MySQL item. */
    private void updateMySqlSelection(String path) {
        applyMySqlSelection(path, Platform.IS_WINDOWS);
    }

    /**
     * MySQL handler: the first three steps match the other handlers, while expansion lists the
     * databases on the configured server.
     */
    private void applyMySqlSelection(String path, boolean ignoreCase) {
        boolean isSelect = isSelectedPath(path);
        boolean isPartSelect = isIncludedPath(path);

        if (!isPartSelect && !isSelect) { // Select this item
            int index = 0;
            for (index = 0; index < excludedPaths.size(); index++) {
                if (path.equals((String) excludedPaths.get(index))) {
                    // Remove item from excluded and reselect it
                    excludedPaths.remove(index);
                    return;
                }
            }

            // We want to include this item
            includedPaths.add(path);
        } else if (!isPartSelect && isSelect) { // Deselect this item
            int index = indexOfItem(includedPaths, path);
            if (index != -1) {
                // Remove from selection list
                includedPaths.remove(index);
            } else {
                // Add it to the exclusion list
                excludedPaths.add(path);
            }
        } else if (isPartSelect && !isSelect) { // Select this item and everything below it
            // Remove child items from includedPaths
            for (int index = 0; index < includedPaths.size();) {
                String tmpPath = (String) includedPaths.get(index);
                if (isPathPrefix(tmpPath, path, ignoreCase) && tmpPath.length() >= path.length()) {
                    if (tmpPath.length() <= path.length() || tmpPath.charAt(path.length()) == File.separatorChar) {
                        includedPaths.remove(index);
                    } else {
                        index++;
                    }
                } else {
                    index++;
                }
            }

            // Remove child items from excludedPaths
            for (int index = 0; index < excludedPaths.size();) {
                String tmpPath = (String) excludedPaths.get(index);
                if (isPathPrefix(tmpPath, path, ignoreCase) && tmpPath.length() >= path.length()) {
                    if (tmpPath.length() <= path.length() || tmpPath.charAt(path.length()) == File.separatorChar) {
                        excludedPaths.remove(index);
                    } else {
                        index++;
                    }
                } else {
                    index++;
                }
            }

            if (isSelectedPath(path)) {
                excludedPaths.add(path);
            }
        } else if (isPartSelect && isSelect) { // Expand the selected item into its databases
            // The connection values come from the set itself. The output folder is
            // <outputDir>/<sessionId>, and getOutputDir may first fill in the default temp folder.
            String host = this.getDatabaseHost();
            String user = this.getDatabaseUser();
            String password = this.getPasswordCopy();
            File tmp = new File(new File(this.getOutputDir()), this.getSessionId());
            String strOutDir = tmp.getAbsolutePath();
            try {
                MySqlDumper dumper = new MySqlDumper(password, host, user, strOutDir, 0L, this, new BackupSetEvent());
                // The dumper is created here only to list database names; each one becomes "MySQL"
                // + separator + name.
                ArrayList<String> databases = (ArrayList<String>) dumper.listDatabases();
                for (int i = 0; i < databases.size(); i++) {
                    String db = databases.get(i);
                    String sName = ("MySQL") + File.separator + db;
                    int index = indexOfItem(excludedPaths, sName);
                    if (index != -1) {
                        // Remove from exclusion list
                        excludedPaths.remove(index);
                    } else {
                        // Add it to the inclusion list
                        includedPaths.add(sName);
                    }
                }
                // Here the expanded path is only removed from the included list, and no
                // nearest-ancestor check follows.
                includedPaths.remove(path);
            } catch (Exception e) {
                // A failure prints the trace and leaves the lists as far as they had been changed.
                e.printStackTrace();
            }
        }
    }

    /** Updates a selected/deselected Oracle item. */
    private void updateOracleSelection(String path) {
        // Oracle handler: the first two steps match the other handlers, but the last two differ,
        // as noted below.
        boolean isSelect = isSelectedPath(path);
        boolean isPartSelect = isIncludedPath(path);

        if (!isPartSelect && !isSelect) { // Select this item
            int index = 0;
            for (index = 0; index < excludedPaths.size(); index++) {
                if (path.equals((String) excludedPaths.get(index))) {
                    // Remove item from excluded and reselect it
                    excludedPaths.remove(index);
                    return;
                }
            }

            // We want to include this item
            includedPaths.add(path);
        } else if (!isPartSelect && isSelect) { // Deselect this item
            int index = indexOfItem(includedPaths, path);
            if (index != -1) {
                // Remove from selection list
                includedPaths.remove(index);
            } else {
                // Add it to the exclusion list
                excludedPaths.add(path);
            }
        } else if (isPartSelect && !isSelect) { // Select everything
            // Partial but unselected: both lists are emptied completely, not only the entries
            // below the path.
            includedPaths.clear();

            excludedPaths.clear();
        } else if (isPartSelect && isSelect) { // Expand the selected item into its instances
            // Expansion lists instances through a DataSession built from the set's server name,
            // password, service name, host, user and a per-session output folder.
            String host = this.getDatabaseHost();
            String user = this.getDatabaseUser();
            String serverName = this.getServerName();
            String password = this.getPassword();
            String serviceName = this.getServiceName();
            int timeoutSeconds = this.getTimeoutSeconds();
            File tmp = new File(new File(this.getOutputDir()), this.getSessionId());
            String strOutDir = tmp.getAbsolutePath();
            try {
                DataSession session = new DataSession(context, serverName,
                        password, serviceName, host, user, strOutDir);
                ArrayList<String> instanceList = (ArrayList<String>) session.listInstances();
                for (int i = 0; i < instanceList.size(); i++) {
                    String instanceName = instanceList.get(i);
                    // Each instance becomes "Oracle Database Server" + separator + instance,
                    // un-excluded if it is already excluded and added otherwise.
                    String newPath = ("Oracle Database Server") + File.separator + instanceName;

                    int index = indexOfItem(excludedPaths, newPath);
                    if (index != -1) {
                        // Remove from exclusion list
                        excludedPaths.remove(index);
                    } else {
                        // Add it to the inclusion list
                        includedPaths.add(newPath);
                    }
                }
                // The expanded path then leaves the included list; a failure prints the trace.
                includedPaths.remove(path);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /** Updates a Selected/Deselected file or directory. */
    private void updateFileSelection(String path) {
        applyFileSelection(path, Platform.IS_WINDOWS);
    }

    private void applyFileSelection(String path, boolean ignoreCase) {
        // When the application ignores path case, the lowercased path is used both for the
        // exclusion lookup and as the prefix base below. The original path is what gets added to
        // the lists.
        String tmpPath = path;
        if (AppContext.IGNORE_PATH_CASE)
            tmpPath = path.toLowerCase();

        boolean isSelect = isSelectedPath(path);
        boolean isPartSelect = isIncludedPath(path);

        if (!isPartSelect && !isSelect) { // Select this item
            int index = 0;
            for (index = 0; index < excludedPaths.size(); index++) {
                String tmpDelPath = (String) excludedPaths.get(index);
                if (AppContext.IGNORE_PATH_CASE)
                    tmpDelPath = tmpDelPath.toLowerCase();
                // Exact string equality after the optional lowering, so "C:\A" and "c:\a" match
                // only when path case is ignored.
                if (tmpPath.equals(tmpDelPath)) {
                    // Remove item from excluded and reselect it
                    excludedPaths.remove(index);
                    return;
                }
            }

            // We want to include this item
            includedPaths.add(path);
        } else if (!isPartSelect && isSelect) { // Deselect this item
            int index = indexOfItem(includedPaths, path);
            if (index != -1) {
                // Remove from selection list
                includedPaths.remove(index);
            } else {
                // Add it to the exclusion list
                excludedPaths.add(path);
            }
        } else if (isPartSelect && !isSelect) { // Select this directory and everything below it
            // Remove child items from includedPaths
            for (int index = 0; index < includedPaths.size();) {
                String tmpDelPath = (String) includedPaths.get(index);
                // An entry that is the path itself, or that lies below it, is removed. The
                // exception is an entry other than the path that shares the path's parent, which
                // is kept.
                if (isPathPrefix(tmpDelPath, tmpPath, ignoreCase) && tmpDelPath.length() >= tmpPath.length()) {
                    // Siblings sharing the name prefix are kept
                    if (path.equals(tmpDelPath) || FileOps.getParent(path) == null
                            || FileOps.getParent(tmpDelPath) == null
                            || !(FileOps.getParent(path).equals(FileOps.getParent(tmpDelPath)))) {
                        includedPaths.remove(index);
                    } else {
                        index++;
                    }
                } else {
                    index++;
                }
            }

            // Remove child items from excludedPaths
            for (int index = 0; index < excludedPaths.size();) {
                // The same sweep over the exclusions.
                String tmpDelPath = (String) excludedPaths.get(index);
                if (isPathPrefix(tmpDelPath, tmpPath, ignoreCase) && tmpDelPath.length() >= tmpPath.length()) {
                    if (path.equals(tmpDelPath) || FileOps.getParent(path) == null
                            || FileOps.getParent(tmpDelPath) == null
                            || !(FileOps.getParent(path).equals(FileOps.getParent(tmpDelPath)))) {
                        excludedPaths.remove(index);
                    } else {
                        index++;
                    }
                } else {
                    index++;
                }
            }

            // An included ancestor that still selects the path leads to the path's own exclusion,
            // so it ends unselected with nothing listed below it.
            if (isSelectedPath(path)) {
                excludedPaths.add(path);
            }
        } else if (isPartSelect && isSelect) { // Expand the selected directory into its children
            // Expansion lists the folder's direct children. listFiles returns null for a
            // non-folder or on an I/O error, and nothing is added in that case.
            File file = new File(path);
            File[] dirList = file.listFiles();
            for (int i = 0; dirList != null && i < dirList.length; i++) {
                // Children are recorded in File.getPath form, that is the given path joined with
                // the child name, and are un-excluded when already excluded.
                String strName = dirList[i].getPath();
                int index = indexOfItem(excludedPaths, strName);
                if (index != -1) {
                    // Remove from exclusion list
                    excludedPaths.remove(index);
                } else {
                    // Add it to the inclusion list
                    includedPaths.add(strName);
                }
            }

            // Unlist the path when it is its own nearest included ancestor; otherwise exclude it
            // so that only the listed children stay selected.
            if (findSelectedAncestor(path, ignoreCase).length() == path.length())
                includedPaths.remove(path);
            else
                excludedPaths.add(path);
        }
    }

    /**
     * Returns the closest included path that is the path itself or one of its parents.
     */
    private String findSelectedAncestor(String path, boolean ignoreCase) {
        // Mail paths of type "Microsoft Exchange Mail" use '/' between names; every other type
        // uses the platform separator.
        char separatorChar;
        if ("Microsoft Exchange Mail".equals(this.backupType))
            separatorChar = '/';
        else
            separatorChar = File.separatorChar;

        // Gives "" for an unselected path. A path selected only by a filter also gets "" when no
        // included entry covers it.
        if (!isSelectedPath(path))
            return "";

        // An exact entry is returned at once. Otherwise the result is the longest entry that is an
        // ancestor, confirmed by the separator that follows it in the path. Example: with
        // "C:\data" and "C:\data\docs" included, "C:\data\docs\x" gives "C:\data\docs". Callers
        // compare its length with the path's length to tell whether the path is listed itself.
        String res = "";
        for (int i = 0; i < includedPaths.size(); i++) {
            String entry = (String) includedPaths.get(i);
            if (path.equals(entry))
                return entry;

            if (isPathPrefix(path, entry, ignoreCase) && path.length() >= entry.length() && res.length() < entry.length()) {
                if (path.length() == entry.length()) {
                    res = entry;
                } else {
                    if (path.charAt(entry.length()) == separatorChar) {
                        res = entry;
                    }
                }
            }
        }
        return res;
    }

    /** Returns running info file. */
    public File getRunningFile() {
        // Only a File for "running" inside the IPC folder; nothing is created on disk.
        File ipcDir = getIpcDir();
        return new File(ipcDir, "running");
    }

    /** Returns IPC dir. */
    public final File getIpcDir() {
        // <home>/ipc/BackupSet/<sessionId>. It follows the current session ID and is never created
        // here.
        File appHome = context.getHomeDir();
        File ipcRoot = new File(appHome, "ipc");
        File profileRoot = new File(ipcRoot, "BackupSet");
        return new File(profileRoot, sessionId);
    }

    /** Standard toString(). */
    public String toString() {
        // The label is what a list or tree shows as the set's name.
        return label;
    }

    // Character-wise prefix check, ASCII letters compared case-insensitively when ignoreCase is set
    private final boolean isPathPrefix(String path, String prefix, boolean ignoreCase) {
        // Null arguments, or a prefix longer than the path, give false straight away.
        if (path == null || prefix == null || prefix.length() > path.length())
            return false;
        char[] path_ca = path.toCharArray();
        char[] prefix_ca = prefix.toCharArray();
        int pathlen = path.length();
        int prelen = prefix.length();
        for (int i = 0; i < pathlen && i < prelen; i++) {
            char c1 = path_ca[i];
            char c2 = prefix_ca[i];
            if (c1 != c2) {
                if (!ignoreCase)
                    return false;
                // With ignoreCase set, only ASCII letters fold, as pairs that differ by 32 such as
                // 'A' and 'a'. Non-ASCII letters must match exactly.
                if (!((c1 + 32 == c2 && 'A' <= c1 && c1 <= 'Z' && 'a' <= c2 && c2 <= 'z')
                        || (c2 + 32 == c1 && 'A' <= c2 && c2 <= 'Z' && 'a' <= c1 && c1 <= 'z')))
                    return false;
            }
        }
        // A text prefix is not enough: the prefix must be the whole path or one of its ancestors.
        // For example, "C:\temp" is a prefix of "C:\tempfile" as text but is not its parent, so
        // the result is false; for "C:\temp\x" it is true.
        if (!isSamePathOrParent(path, prefix, ignoreCase))
            return false; // the prefix must be a whole path or parent path
        return true;
    }

    /**
     * Creates a new temp file name for the checksum list.
     * 
     * @return a temp file object.
     */
    public final File createChecksumTempFile(String fileName, boolean local) {
        // The name is <workDir>/.delta/_<fileName><random int>_chk.tmp, with "local_chk.tmp" used
        // when local. The random int can be negative: "a.db" with -42 gives "_a.db-42_chk.tmp".
        // Only a File object is returned; no folder or file is created.
        String prefix = "chk.tmp";
        if (local)
            prefix = "local_chk.tmp";
        File workDir = getWorkDir();
        // A new Random per call gives the suffix; nothing checks the name against existing files.
        String suffix = "" + (new Random().nextInt());
        return new File(workDir,
                ".delta" + File.separator + "_" + fileName + suffix + "_" + prefix);
    }

    /**
     * Creates a new temp file name for the delta list.
     * 
     * @return a temp file object.
     */
    public final File createDeltaTempFile(String fileName, boolean local) {
        // The same layout as createChecksumTempFile, ending in "delta.tmp" or "local_delta.tmp".
        String prefix = "delta.tmp";
        if (local)
            prefix = "local_delta.tmp";
        File workDir = getWorkDir();
        String suffix = "" + (new Random().nextInt());
        return new File(workDir,
                ".delta" + File.separator + "_" + fileName + suffix + "_" + prefix);
    }

    // The selection tree's nodes ask for a path's state, and change it, under these names: a
    // file a selection filter decides is shown disabled; checked is selected, gray is partial.

    public boolean isHidden(File file) {
        // True when a filter, rather than the path lists, decides an existing file.
        return matchesSelectionFilter(file);
    }

    public boolean isFiltered(File file) {
        return matchesSelectionFilter(file);
    }

    /**
     * True for a fully selected path.
     */
    public boolean isReadable(String path) {
        return isSelectedPath(path);
    }

    /**
     * True for a path with selected or excluded entries below it.
     */
    public boolean isWritable(String path) {
        return isIncludedPath(path);
    }

    /**
     * Takes exactly one step of the selection cycle.
     */
    public void setHidden(String path) {
        updateSelection(path);
    }

    /**
     * Repeats steps until the path is fully selected.
     */
    public void setReadable(String path) {
        toggleSelection(path);
    }

    /**
     * Repeats steps until the path is unselected and not partial.
     */
    public void setWritable(String path) {
        reselectPath(path);
    }

    /** Clears selections. */
    public void clearSelections() {
        // Empties both lists in place, so anyone holding them sees them empty; filters and custom
        // sources are kept.
        includedPaths.clear();
        excludedPaths.clear();
    }

    /** Sets monthly schedule. */
    public void setMonthlySchedule(MonthlySchedule2 monthly) {
        monthlySchedule = monthly;
    }

    /** Sets weekly schedule. */
    public void setWeeklySchedule(WeeklySchedule weekly) {
        weeklySchedule = weekly;
    }

    /** Gets monthly schedule. */
    public MonthlySchedule2 getMonthlySchedule() {
        return monthlySchedule;
    }

    /** Gets weekly schedule. */
    public WeeklySchedule getWeeklySchedule() {
        return weeklySchedule;
    }

    /** Returns the list of schedules. */
    public ArrayList getScheduleList() {
        // Null until setScheduleList is called. Neither constructor sets it and clone does not
        // copy it.
        return scheduleList;
    }

    /** Sets the list of schedules. */
    public void setScheduleList(ArrayList scheduleList) {
        this.scheduleList = scheduleList;
    }

    /** Returns whether scheduled backups run (the schedule settings' enabled flag). */
    public boolean isScheduleEnabled() {
        // Reads the flag straight from the schedule settings object, which the long constructor
        // stores as given.
        return scheduleSettings.isEnabled();
    }

    /** Sets whether scheduled backups run. */
    public void setScheduleEnabled(boolean scheduleEnabled) {
        scheduleSettings.setEnabled(scheduleEnabled);
    }

    /** Gets the default schedule code, "D" when unset. */
    public String getDefaultScheduleCode() {
        if (scheduleCode == null || "".equals(scheduleCode))
            return "D";

        return scheduleCode;
    }

    /** Sets the schedule code. */
    public void setScheduleCode(String scheduleCode) {
        this.scheduleCode = scheduleCode;
    }

    /** Returns the code of the current day in the weekly or monthly schedules. */
    public String getCurrentScheduleCode() {
        // An encrypted set always reports "I" without consulting either schedule.
        if (isEncrypted())
            return "I";

        try {
            String weekdayName = getWeeklyDayName();
            String monthDayName = getMonthlyDayName();

            // Precedence: the monthly value if it is non-empty, otherwise the weekly value if that
            // is non-empty, otherwise the default code. For example, weekly "W" with monthly ""
            // gives "W", and weekly "W" with monthly "M" gives "M".
            if (!"".equals(weekdayName)) {
                if (!"".equals(monthDayName))
                    return monthDayName; // Monthly has higher priority
                return weekdayName;
            }
            if (!"".equals(monthDayName)) {
                return monthDayName;
            }
            // Neither schedule names today, so the stored code is used, or "D" when none is
            // stored.
            return getDefaultScheduleCode();
        } catch (Exception e) {
            // Any exception from reading the schedules falls back to the default code.
            return getDefaultScheduleCode();
        }
    }

    private String getMonthlyDayName() {
        // Day of the month, 1 to 31, from a calendar in the default time zone and locale.
        Calendar cal = Calendar.getInstance();
        int monthday = cal.get(Calendar.DAY_OF_MONTH);
        return this.getMonthlySchedule().getDayValue(monthday);
    }

    private String getWeeklyDayName() {
        Calendar cal = Calendar.getInstance();
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Subtracting one gives 0 for
        // Sunday through 6 for Saturday, which is the index passed to getDay.
        int weekday = cal.get(Calendar.DAY_OF_WEEK) - 1;
        return this.getWeeklySchedule().getDay(weekday);
    }

    /** Updates a selected/deselected Exchange mail item. */
    private void updateExchangeMailSelection(String path) {
        applyExchangeMailSelection(path, Platform.IS_WINDOWS);
    }

    /**
     * Mail handler: its tree paths use '/' between names, and expansion asks the mail backup
     * manager for the child nodes.
     */
    private void applyExchangeMailSelection(String path, boolean ignoreCase) {
        boolean isSelect = isSelectedPath(path);
        boolean isPartSelect = isIncludedPath(path);

        if (!isPartSelect && !isSelect) { // Select this item
            int index = 0;
            for (index = 0; index < excludedPaths.size(); index++) {
                if (path.equals((String) excludedPaths.get(index))) {
                    // Remove item from excluded and reselect it
                    excludedPaths.remove(index);
                    return;
                }
            }

            // We want to include this item
            includedPaths.add(path);
        } else if (!isPartSelect && isSelect) { // Deselect this item
            int index = indexOfItem(includedPaths, path);
            if (index != -1) {
                // Remove from selection list
                includedPaths.remove(index);
            } else {
                // Add it to the exclusion list
                excludedPaths.add(path);
            }
        } else if (isPartSelect && !isSelect) { // Select this item and everything below it
            // Remove child items from includedPaths
            for (int index = 0; index < includedPaths.size();) {
                String tmpPath = (String) includedPaths.get(index);
                if (isPathPrefix(tmpPath, path, ignoreCase) && tmpPath.length() >= path.length()) {
                    // Because mail paths use '/', the child test looks for '/' right after the
                    // path text, whatever the platform.
                    if (tmpPath.length() <= path.length() || tmpPath.charAt(path.length()) == '/') {
                        includedPaths.remove(index);
                    } else {
                        index++;
                    }
                } else {
                    index++;
                }
            }

            // Remove child items from excludedPaths
            for (int index = 0; index < excludedPaths.size();) {
                String tmpPath = (String) excludedPaths.get(index);
                if (isPathPrefix(tmpPath, path, ignoreCase) && tmpPath.length() >= path.length()) {
                    if (tmpPath.length() <= path.length() || tmpPath.charAt(path.length()) == '/') {
                        excludedPaths.remove(index);
                    } else {
                        index++;
                    }
                } else {
                    index++;
                }
            }

            if (isSelectedPath(path)) {
                excludedPaths.add(path);
            }
        } else if (isPartSelect && isSelect) { // Expand the selected item into its children
            try {
                // The manager lists nodes under the full tree path, and each node's own path is
                // added as it is.
                Iterator it = MSExchangeMessageBackupManager.getInstance(new MSExchangeMessageBackupEvent())
                        .list(path).iterator();
                while (it.hasNext()) {
                    String sName = ((ExMessageNodes.Node) it.next()).getPath();
                    int index = indexOfItem(excludedPaths, sName);
                    if (index != -1) {
                        // Remove from exclusion list
                        excludedPaths.remove(index);
                    } else {
                        // Add it to the inclusion list
                        includedPaths.add(sName);
                    }
                }
                // The same nearest-ancestor rule; failures in this expansion are caught without
                // any message.
                if (findSelectedAncestor(path, ignoreCase).length() == path.length())
                    includedPaths.remove(path);
                else
                    excludedPaths.add(path);
            } catch (Exception e) {
            }
        }
    }

    /** Updates a selected/deselected MAPI mail item. */
    private void updateMapiSelection(String path) {
        applyMapiSelection(path, Platform.IS_WINDOWS);
    }

    /**
     * MAPI handler: its tree paths use '\\' on every platform, and expansion asks the
     * version-detected manager for child nodes.
     */
    private void applyMapiSelection(String path, boolean ignoreCase) {
        boolean isSelect = isSelectedPath(path);
        boolean isPartSelect = isIncludedPath(path);

        if (!isPartSelect && !isSelect) { // Select this item
            int index = 0;
            for (index = 0; index < excludedPaths.size(); index++) {
                if (path.equals((String) excludedPaths.get(index))) {
                    // Remove item from excluded and reselect it
                    excludedPaths.remove(index);
                    return;
                }
            }

            // We want to include this item
            includedPaths.add(path);
        } else if (!isPartSelect && isSelect) { // Deselect this item
            int index = indexOfItem(includedPaths, path);
            if (index != -1) {
                // Remove from selection list
                includedPaths.remove(index);
            } else {
                // Add it to the exclusion list
                excludedPaths.add(path);
            }
        } else if (isPartSelect && !isSelect) { // Select this item and everything below it
            // Remove child items from includedPaths
            for (int index = 0; index < includedPaths.size();) {
                String tmpPath = (String) includedPaths.get(index);
                if (isPathPrefix(tmpPath, path, ignoreCase) && tmpPath.length() >= path.length()) {
                    // The child test checks for '\\' after the path text, even where the platform
                    // separator is '/'.
                    if (tmpPath.length() <= path.length() || tmpPath.charAt(path.length()) == '\\') {
                        includedPaths.remove(index);
                    } else {
                        index++;
                    }
                } else {
                    index++;
                }
            }

            // Remove child items from excludedPaths
            for (int index = 0; index < excludedPaths.size();) {
                String tmpPath = (String) excludedPaths.get(index);
                if (isPathPrefix(tmpPath, path, ignoreCase) && tmpPath.length() >= path.length()) {
                    if (tmpPath.length() <= path.length() || tmpPath.charAt(path.length()) == '\\') {
                        excludedPaths.remove(index);
                    } else {
                        index++;
                    }
                } else {
                    index++;
                }
            }

            if (isSelectedPath(path)) {
                excludedPaths.add(path);
            }
        } else if (isPartSelect && isSelect) { // Expand the selected item into its children
            MAPIExMessageBackupManager mgr = null;
            try {
                String relativeName = path;
                // The manager comes from the version detector; mgr stays null if this call throws.
                mgr = ExchangeVersionDetector.getBackupManager();
                new MAPINodes();
                Iterator it = mgr.list(relativeName).iterator();
                while (it.hasNext()) {
                    String sName = ((MAPINodes.MAPINode) it.next()).getPath();
                    int index = indexOfItem(excludedPaths, sName);
                    if (index != -1) {
                        // Remove from exclusion list
                        excludedPaths.remove(index);
                    } else {
                        // Add it to the inclusion list
                        includedPaths.add(sName);
                    }
                }
                if (findSelectedAncestor(path, ignoreCase).length() == path.length())
                    includedPaths.remove(path);
                else
                    excludedPaths.add(path);
            } catch (MSExMessageExpt e1) {
                // A session error starts a retry: the session is refreshed when a manager was
                // obtained, and the whole handler runs again for the same path.
                AppLog.debug("BackupSet", "Request Generator",
                        "Restart MAPI Session");
                // Refresh the session and retry, at most 3 times
                try {
                    // Recursion stops once the lifetime counter reaches 3. Errors raised during
                    // the refresh or the retry are caught without any message.
                    if (sessionRetries < 3) {
                        if (mgr != null)
                            mgr.refreshSession();
                        sessionRetries++;
                        applyMapiSelection(path, ignoreCase);
                    }
                } catch (Exception e2) {
                }
            } catch (Exception e) {
            }
        }
    }

    public ArrayList getMapiUsers() throws MSExMessageExpt {
        // For any type other than "Microsoft Exchange Mail (MAPI)", the result is empty. Otherwise
        // it holds the user node objects, not their paths, whose path is selected or has
        // selections below it.
        ArrayList filteredList = new ArrayList();

        if (!this.backupType.equals("Microsoft Exchange Mail (MAPI)")) {
            return filteredList;
        }

        // Every user is tested against the same selection state as the tree, so a user under an
        // excluded node drops out unless it is partial. Manager errors propagate as
        // MSExMessageExpt.
        for (MAPINodes.MAPINode rco : (Iterable<MAPINodes.MAPINode>) ExchangeVersionDetector.getBackupManager().getAllUsers()) {
            String sName = rco.getPath();
            boolean isSelect = this.isSelectedPath(sName);
            boolean isPartSelect = this.isIncludedPath(sName);
            if (isSelect || isPartSelect) {
                filteredList.add(rco);
            }
        }
        return filteredList;
    }

    /** Returns failCount */
    public int getFailCount() {
        return failCount;
    }

    /** Set failCount */
    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    /** Returns totalBytes to backup */
    public long getTotalBytes() {
        return totalBytes;
    }

    /** Set totalBytes to backup */
    public void setTotalBytes(long TotalBytes) {
        this.totalBytes = TotalBytes;
    }

    /** Returns processedBytes */
    public long getProcessedBytes() {
        return processedBytes;
    }

    /** Set processedBytes */
    public void setProcessedBytes(long processedBytes) {
        this.processedBytes = processedBytes;
    }

    /** Returns backup startedAt time */
    public long getStartedAt() {
        return startedAt;
    }

    /** Set backup startedAt time */
    public void setStartedAt(long startedAt) {
        this.startedAt = startedAt;
    }

    /** Returns errorCount */
    public int getErrorCount() {
        return errorCount;
    }

    /** Set errorCount */
    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    /** Returns backup endedAt time */
    public long getEndedAt() {
        return endedAt;
    }

    /** Set backup endedAt time */
    public void setEndedAt(long endedAt) {
        this.endedAt = endedAt;
    }

    /** Sets whether the exclude pattern host is local */
    public void setExcludePatternIsLocal(boolean is_local) {
        // Sets only the flag; the pattern is left unchanged.
        this.excludePatternIsLocal = is_local;
    }

    /** Returns if exclude pattern is local host */
    public boolean isExcludePatternIsLocal() {
        return this.excludePatternIsLocal;
    }

    /** Sets exclude_pattern */
    public void setExcludePattern(String pattern) {
        // Unlike the long constructor, "*" is stored as given, but isLocalHost still treats "*" as
        // local.
        this.excludePattern = pattern;
        this.excludePatternIsLocal = isLocalHost(this.excludePattern);
    }

    /** Returns exclude_pattern */
    public String getExcludePattern() {
        return this.excludePattern;
    }

    /**
     * Gives the index of the first match, or -1 when there is none.
     */
    public int indexOfItem(ArrayList al, Object test) {
        // On Windows, strings compare ignoring case and a null is found only as a null element;
        // elements must be Strings, or the cast throws.
        if (Platform.IS_WINDOWS) {
            if (test == null) {
                for (int i = 0; i < al.size(); i++)
                    if (al.get(i) == null)
                        return i;
            } else {
                for (int i = 0; i < al.size(); i++)
                    if (((String) test).equalsIgnoreCase(((String) (al.get(i)))))
                        return i;
            }
            return -1;
        } else {
            // Elsewhere this is plain ArrayList.indexOf, which uses equals and is case-sensitive
            // for strings.
            return al.indexOf(test);
        }
    }

    public File getWorkDir() {
        // Prefers <outputDir>/BackupSet/<sessionId> when the output folder differs from the IPC
        // BackupSet folder and its drive can be reached; otherwise the IPC folder is used.
        // Example: an existing "D:\tmp" gives "D:\tmp\BackupSet\<id>". Nothing is created here.
        File defTempDir = new File(getOutputDir());
        // getIpcDir().getParentFile() is <home>/ipc/BackupSet, so an output folder equal to it
        // would make both choices resolve to the same folder.
        if (!getIpcDir().getParentFile().equals(defTempDir) && isDriveAccessible(defTempDir.getAbsolutePath())) {
            File profileTempDir = new File(defTempDir, "BackupSet");
            return new File(profileTempDir, sessionId);
        }

        return getIpcDir();
    }

    public boolean canWriteDir(File testDir) {
        // Probes writability by making the folder, writing one byte to "Test.tmp" and then closing
        // and deleting that file. An existing Test.tmp in the folder is overwritten and removed.
        File tmpFile = new File(testDir, "Test.tmp");
        try {
            testDir.mkdirs();
            OutputStream os = new FileOutputStream(tmpFile);
            try {
                os.write(1);
            } finally {
                os.close();
                // Deletion runs in finally, so the probe file is removed even when the write
                // throws.
                tmpFile.delete();
            }
        } catch (IOException e) {
            // Any IOException, including failure to open the file, counts as not writable.
            return false;
        }

        return true;
    }

    public boolean isDriveAccessible(String tempDir) {
        final String UNC_PREFIX = "\\\\";

        // Slash-rooted paths return true without checking the disk.
        if (tempDir.startsWith("/")) {
            // Paths starting with "/" are always treated as accessible
            return true;
        }

        String separator = java.io.File.separator;
        // The path is split on the platform separator; tempDir must not be null.
        String[] dataValues = StringUtil.split(tempDir, separator);
        // For a UNC path, "\\server\share" is rebuilt from split tokens 2 and 3 and tested for
        // existence. Any other path tests only its first token, such as "D:" from "D:\backup\tmp".
        if (tempDir.startsWith(UNC_PREFIX)) {
            String uncRoot = UNC_PREFIX + dataValues[2] + File.separator + dataValues[3];
            return new File(uncRoot).exists();
        } else {
            // The drive is the first token
            return new File(dataValues[0]).exists();
        }
    }

    /** Checks if two paths are equal or the second is a parent of the first. */
    public boolean isSamePathOrParent(String path, String toBeChecked, boolean ignoreCase) {
        // Equal text, compared with or without case by the flag, is accepted at once.
        if (ignoreCase) {
            if (path.equalsIgnoreCase(toBeChecked)) {
                return true;
            }
        } else {
            if (path.equals(toBeChecked)) {
                return true;
            }
        }
        // Otherwise the method walks up the path's ancestors, comparing them as File objects. File
        // equality follows the platform's case rules, not the flag, and File drops trailing
        // separators. So "C:\temp\" is found as an ancestor of "C:\temp\abc\def".
        File f1 = new File(path);
        File parent = f1.getParentFile();
        File f2 = new File(toBeChecked);
        while (parent != null) {
            if (parent.equals(f2))
                return true;
            parent = parent.getParentFile();
        }
        return false;
    }

    /** Returns active flag. */
    public boolean isActive() {
        return this.active;
    }

    /** Sets active flag. */
    public void setActive(boolean active) {
        this.active = active;
    }

    /** Returns true if backup progress is active. */
    public boolean isProgressActive() {
        // Reads the toggle's flag, so progressInfo must be non-null.
        return progressInfo.isEnabled();
    }

    /** Returns backup progress info. */
    public ToggleValue getProgressInfo() {
        return progressInfo;
    }

    /** Returns localOnly flag; always false for non-FILE sets. */
    public boolean isLocalOnly() {
        if (!this.backupType.equals("FILE"))
            return false;
        else
            return localOnly;
    }

    /** Sets localOnly. */
    public void setLocalOnly(boolean localOnly) {
        this.localOnly = localOnly;
    }

    /** Returns sourceMode. */
    public String getSourceMode() {
        return sourceMode;
    }

    /** Sets sourceMode. */
    public void setSourceMode(String sourceMode) {
        this.sourceMode = sourceMode;
    }

    /** Returns shadowCopyEnabled flag. */
    public boolean isShadowCopyEnabled() {
        return shadowCopyEnabled;
    }

    /** Sets shadowCopyEnabled flag. */
    public void setShadowCopyEnabled(boolean shadowCopyEnabled) {
        this.shadowCopyEnabled = shadowCopyEnabled;
    }

    /** Sets customized source selection paths. */
    public void setCustomSources(ArrayList customSources) {
        this.customSources = customSources;
    }

    /** Returns customized source selection paths. */
    public ArrayList getCustomSources() {
        // The same in-place removal of empty and null entries as getIncludedPaths.
        for (int i = 0; i < customSources.size(); i++) {
            String s = (String) customSources.get(i);
            if ("".equals(s) || s == null)
                customSources.remove(i--);
        }
        return customSources;
    }

    /** Returns true if source mode is all volume. */
    public boolean isAllVolume() {
        return "all-volume".equals(sourceMode);
    }

    /** Sets customized source selection filters. */
    public void setCustomSourceFilters(ArrayList customSourceFilters) {
        this.customSourceFilters = customSourceFilters;
    }

    /** Returns customized source selection filters. */
    public ArrayList getCustomSourceFilters() {
        return customSourceFilters;
    }

    /** Returns true if the path is selected under the current source mode. */
    public boolean isSourceSelected(String path) {
        // "backup-source" uses the regular selection, and "custom-source" uses the custom sources
        // and their filters with no exclusions. Any other mode, all-volume included, uses only the
        // custom filters, so everything they do not exclude is allowed.
        if ("backup-source".equals(sourceMode))
            return isAllowedForBackup(path, includedPaths, excludedPaths, selectionFilters);
        else if ("custom-source".equals(sourceMode))
            return isAllowedForBackup(path, customSources, null, customSourceFilters);
        else
            return isAllowedForBackup(path, null, null, customSourceFilters);
    }

    /** Returns true if the path of a local FILE backup set is allowed for backup. */
    public boolean isAllowedForBackup(String path, ArrayList includedPaths, ArrayList excludedPaths,
            ArrayList selectionFilter) {
        // Only a local "FILE" set can allow a path; every other set gets false.
        if ("FILE".equals(this.getBackupType()) && this.isLocalOnly()) {
            File file = new File(path);
            if (this.isShadowCopyEnabled()) {
                // With shadow copy on, a status of 1 from the shared system exclude rules rejects
                // the path before the set's own lists are consulted. That cache is empty when the
                // set has no Windows helper.
                ArrayList exCache = this.getExcludeCache();
                if (FilterRule.getFilterStatus(exCache, file) == 1)
                    return false;
            }
            // With no path list, only a filter status of 1 rejects the path; every other status
            // lets it through.
            if (includedPaths == null) {
                if (FilterRule.getFilterStatus(selectionFilter, file) == 1)
                    return false;
                return true;
            } else {
                // A null excluded list is accepted here, because markDeselected skips a null list.
                return this.isSelected(path, includedPaths, excludedPaths, selectionFilter);
            }
        } else {
            // Returned for non-"FILE" sets and for sets that are not local-only.
            return false;
        }
    }

    public ArrayList getExcludeCache() {
        // Filled at most once, by the first set that has a Windows helper and finds the cache
        // empty. Later sets reuse it even if their own helper differs.
        synchronized (systemExcludeCache) {
            if (windowsUtil != null && systemExcludeCache.isEmpty()) {
                addSystemExcludeFilters(systemExcludeCache);
            }
        }
        // The shared list object itself is returned and read outside the lock.
        return systemExcludeCache;
    }

    /** Returns connectTimeout. */
    public int getConnectTimeout() {
        return this.connectTimeout;
    }

    /** Sets connectTimeout. */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /** Returns maxConcurrent. */
    public int getMaxConcurrent() {
        return this.maxConcurrent;
    }

    /** Sets maxConcurrent. */
    public void setMaxConcurrent(int maxConcurrent) {
        this.maxConcurrent = maxConcurrent;
    }

    /**
     * Returns the storage path under the retention path.
     */
    public String getStoragePath() {
        // Uses the retention path as the branch, combined with the connection's host and user
        // name.
        return buildStoragePath(context, this.getRetention().getPath());
    }

    /**
     * Builds branchPath + host (without port) + user of the backup set connection.
     */
    public static String buildStoragePath(AppContext appContext, String branchPath) {
        // Reads the host and user from the context's backup set connection, which must be present.
        BackupSetConnection bsc = appContext.getBackupSetConnection();
        String nodeDir = bsc.getHost();
        String alias = nodeDir;
        // Only the part of the host before its first colon is kept, which drops a port.
        int idx = nodeDir.indexOf(":");
        if (idx != -1) {
            alias = nodeDir.substring(0, idx);
        }
        return branchPath + File.separator + alias + File.separator + bsc.getUserName();
    }

    /** Returns init flag */
    public boolean isInitialized() {
        return this.initialized;
    }

    /** Sets the init flag. */
    public void markInitialized() {
        // One-way: nothing in this class clears the flag, and clone copies it.
        this.initialized = true;
    }

    // Adds the default Windows exclude filters to the list.
    private void addSystemExcludeFilters(ArrayList alPatternFilters) {
        // Appends rules in a fixed order: the system folders from the Windows helper, five rules
        // per fixed drive, vendor folders under the common application data folder, registry hive
        // files, user temp and cache folders, and finally office lock files. Each rule takes a
        // name from nextUniqueName against the list as it grows, so the names stay distinct within
        // the list.
        final String PAGEFILE_NAME = "Pagefile.sys";
        final String HIBERFIL_NAME = "hiberfil.sys";
        final String KASPERSKY_NAME = "Kaspersky Lab";
        final String MICROSOFT_NAME = "Microsoft";
        final String SYMANTEC_NAME = "Symantec";
        final String AVG7_NAME = "Avg7";
        final String AVG7_8 = "Avg8";
        final String MCAFEE_NAME = "McAfee";
        final String MCAFEE_COM_NAME = "McAfee.com";
        final String SOPHOS_NAME = "Sophos";
        final String TMP_SYNTAX = "*.tmp";
        final String PART_SYNTAX = "*.part";
        final String SYSTEM_VOLUME_INFO = "System Volume Information";
        final String ASTERISK = "*";
        final String UNIQUE_NAME_PREFIX = "CdpExcludeFilter-";

        // Without a Windows helper no rule is added.
        if (this.windowsUtil == null)
            return;

        // Exclude the system exclude folders
        ArrayList systemExcludeFolder = this.windowsUtil.getSystemExcludeFolders();
        // Each system folder becomes a START_WITH rule with the pattern "*", covering the folder
        // and everything under it.
        for (int i = 0; i < systemExcludeFolder.size(); i++) {
            String path = (String) systemExcludeFolder.get(i);
            String tmpFilename = FilterRule.nextUniqueName(alPatternFilters,
                    UNIQUE_NAME_PREFIX);
            FilterRule systemRule = new StartWithSchedule(tmpFilename, path, true);
            systemRule.setMatchType("START_WITH");
            systemRule.getPatterns().add(ASTERISK);
            alPatternFilters.add(systemRule);
        }

        // Exclude system files on every fixed drive
        ArrayList validDrives = getSystemDrives();
        // The recycle bin name is chosen once for the running Windows version and then used on
        // every drive.
        String binName = getRecycleBinName();
        for (int i = 0; i < validDrives.size(); i++) {
            // driveCode is the two-character drive such as "C:" plus the separator, so "C:\".
            String driveCode = ((String) validDrives.get(i)) + java.io.File.separator;

            String tmpFilename = FilterRule.nextUniqueName(alPatternFilters,
                    UNIQUE_NAME_PREFIX);
            // The page file rule applies to files only; its two apply flags are set after the
            // pattern is added.
            FilterRule systemRule = new StartWithSchedule(tmpFilename, driveCode + PAGEFILE_NAME, true);
            systemRule.setMatchType("START_WITH");
            systemRule.getPatterns().add(ASTERISK);
            systemRule.setApplyToDirs(false);
            systemRule.setApplyToFiles(true);
            alPatternFilters.add(systemRule);

            tmpFilename = FilterRule.nextUniqueName(alPatternFilters,
                    UNIQUE_NAME_PREFIX);
            FilterRule systemRuleHibFil = new StartWithSchedule(tmpFilename, driveCode + HIBERFIL_NAME, true);
            systemRuleHibFil.setMatchType("START_WITH");
            systemRuleHibFil.setApplyToDirs(false);
            systemRuleHibFil.setApplyToFiles(true);
            systemRuleHibFil.getPatterns().add(ASTERISK);
            alPatternFilters.add(systemRuleHibFil);

            tmpFilename = FilterRule.nextUniqueName(alPatternFilters,
                    UNIQUE_NAME_PREFIX);
            // The rule's path is the drive root, matched by name ending against "*.tmp" and
            // "*.part", for files only.
            FilterRule systemRuleTmp = new StartWithSchedule(tmpFilename, driveCode, true);
            systemRuleTmp.setMatchType("END_WITH");
            systemRuleTmp.getPatterns().add(TMP_SYNTAX);
            systemRuleTmp.getPatterns().add(PART_SYNTAX);
            systemRuleTmp.setApplyToDirs(false);
            systemRuleTmp.setApplyToFiles(true);
            alPatternFilters.add(systemRuleTmp);

            tmpFilename = FilterRule.nextUniqueName(alPatternFilters,
                    UNIQUE_NAME_PREFIX);
            // System Volume Information at the drive root, matched for folders only.
            FilterRule systemVolumeInfo = new StartWithSchedule(tmpFilename, driveCode + SYSTEM_VOLUME_INFO, true);
            systemVolumeInfo.setMatchType("START_WITH");
            systemVolumeInfo.getPatterns().add(ASTERISK);
            systemVolumeInfo.setApplyToDirs(true);
            systemVolumeInfo.setApplyToFiles(false);
            alPatternFilters.add(systemVolumeInfo);

            tmpFilename = FilterRule.nextUniqueName(alPatternFilters,
                    UNIQUE_NAME_PREFIX);
            // The recycle bin folder at the drive root, matched for folders only.
            FilterRule recycleBin = new StartWithSchedule(tmpFilename, driveCode + binName, true);
            recycleBin.setMatchType("START_WITH");
            recycleBin.getPatterns().add(ASTERISK);
            recycleBin.setApplyToDirs(true);
            recycleBin.setApplyToFiles(false);
            alPatternFilters.add(recycleBin);
        }

        // Exclude anti-virus and system folders under the common application data folder
        String commonAppData = this.windowsUtil.getSHfolderPath((byte) 35); // 35 = CSIDL_COMMON_APPDATA
        // The folders of the platform vendor and of several security products under the common
        // application data folder, each matched for folders only.
        String tmpFilename = FilterRule.nextUniqueName(alPatternFilters,
                UNIQUE_NAME_PREFIX);
        FilterRule systemRule = new StartWithSchedule(tmpFilename, commonAppData + File.separator + MICROSOFT_NAME, true);
        systemRule.setMatchType("START_WITH");
        systemRule.getPatterns().add(ASTERISK);
        systemRule.setApplyToDirs(true);
        systemRule.setApplyToFiles(false);
        alPatternFilters.add(systemRule);
        tmpFilename = FilterRule.nextUniqueName(alPatternFilters,
                UNIQUE_NAME_PREFIX);
        systemRule = new StartWithSchedule(tmpFilename, commonAppData + File.separator + KASPERSKY_NAME, true);
        systemRule.setMatchType("START_WITH");
        systemRule.getPatterns().add(ASTERISK);
        systemRule.setApplyToDirs(true);
        systemRule.setApplyToFiles(false);
        alPatternFilters.add(systemRule);
        tmpFilename = FilterRule.nextUniqueName(alPatternFilters,
                UNIQUE_NAME_PREFIX);
        systemRule = new StartWithSchedule(tmpFilename, commonAppData + File.separator + SYMANTEC_NAME, true);
        systemRule.setMatchType("START_WITH");
        systemRule.getPatterns().add(ASTERISK);
        systemRule.setApplyToDirs(true);
        systemRule.setApplyToFiles(false);
        alPatternFilters.add(systemRule);
        tmpFilename = FilterRule.nextUniqueName(alPatternFilters,
                UNIQUE_NAME_PREFIX);
        systemRule = new StartWithSchedule(tmpFilename, commonAppData + File.separator + AVG7_NAME, true);
        systemRule.setMatchType("START_WITH");
        systemRule.getPatterns().add(ASTERISK);
        systemRule.setApplyToDirs(true);
        systemRule.setApplyToFiles(false);
        alPatternFilters.add(systemRule);
        tmpFilename = FilterRule.nextUniqueName(alPatternFilters,
                UNIQUE_NAME_PREFIX);
        systemRule = new StartWithSchedule(tmpFilename, commonAppData + File.separator + AVG7_8, true);
        systemRule.setMatchType("START_WITH");
        systemRule.getPatterns().add(ASTERISK);
        systemRule.setApplyToDirs(true);
        systemRule.setApplyToFiles(false);
        alPatternFilters.add(systemRule);
        tmpFilename = FilterRule.nextUniqueName(alPatternFilters,
                UNIQUE_NAME_PREFIX);
        systemRule = new StartWithSchedule(tmpFilename, commonAppData + File.separator + MCAFEE_NAME, true);
        systemRule.setMatchType("START_WITH");
        systemRule.getPatterns().add(ASTERISK);
        systemRule.setApplyToDirs(true);
        systemRule.setApplyToFiles(false);
        alPatternFilters.add(systemRule);
        tmpFilename = FilterRule.nextUniqueName(alPatternFilters,
                UNIQUE_NAME_PREFIX);
        systemRule = new StartWithSchedule(tmpFilename, commonAppData + File.separator + MCAFEE_COM_NAME, true);
        systemRule.setMatchType("START_WITH");
        systemRule.getPatterns().add(ASTERISK);
        systemRule.setApplyToDirs(true);
        systemRule.setApplyToFiles(false);
        alPatternFilters.add(systemRule);
        tmpFilename = FilterRule.nextUniqueName(alPatternFilters,
                UNIQUE_NAME_PREFIX);
        systemRule = new StartWithSchedule(tmpFilename, commonAppData + File.separator + SOPHOS_NAME, true);
        systemRule.setMatchType("START_WITH");
        systemRule.getPatterns().add(ASTERISK);
        systemRule.setApplyToDirs(true);
        systemRule.setApplyToFiles(false);
        alPatternFilters.add(systemRule);

        // Exclude user registry hive files
        tmpFilename = FilterRule.nextUniqueName(alPatternFilters,
                UNIQUE_NAME_PREFIX);
        // The path "*" with the pattern "ntuser.dat", for files only, targets users' registry hive
        // files wherever they lie.
        FilterRule cdpSystemRule = new StartWithSchedule(tmpFilename, ASTERISK, true);
        cdpSystemRule.setMatchType("START_WITH");
        cdpSystemRule.getPatterns().add("ntuser.dat");
        cdpSystemRule.setApplyToDirs(false);
        cdpSystemRule.setApplyToFiles(true);
        alPatternFilters.add(cdpSystemRule);

        // Exclude user temp and cache folders
        tmpFilename = FilterRule.nextUniqueName(alPatternFilters,
                UNIQUE_NAME_PREFIX);
        cdpSystemRule = new StartWithSchedule(tmpFilename, ASTERISK, true);
        // CUSTOM rules hold regular expressions over the full path. Each ends in "($|\\.*)", so it
        // matches the named folder itself or anything below it.
        cdpSystemRule.setMatchType("CUSTOM");
        String TEMP_LOCAL_A = ".*\\\\Application Data\\\\Mozilla($|\\\\.*)";
        String TEMP_LOCAL_B = ".*\\\\Application Data\\\\Macromedia($|\\\\.*)";
        String TEMP_LOCAL_C = ".*\\\\Local Settings\\\\Application Data\\\\Microsoft($|\\\\.*)";
        String TEMP_LOCAL_D = ".*\\\\Local Settings\\\\(Temp|Temporary Internet Files|History)($|\\\\.*)";
        String TEMP_LOCAL_E = ".*\\\\LOCALS\\~1\\\\(Temp|Tempor\\~1|History)($|\\\\.*)";
        String TEMP_ROAM = ".*\\\\AppData\\\\Local\\\\Microsoft($|\\\\.*)";
        String TEMP_ROAM_A = ".*\\\\AppData\\\\Local\\\\Temp($|\\\\.*)";
        String TEMP_ROAM_B = ".*\\\\AppData\\\\Roaming\\\\Microsoft($|\\\\.*)";
        cdpSystemRule.getPatterns().add(TEMP_LOCAL_A);
        cdpSystemRule.getPatterns().add(TEMP_LOCAL_B);
        cdpSystemRule.setApplyToDirs(true);
        cdpSystemRule.setApplyToFiles(false);
        // On Vista and 2008 the three AppData patterns replace the "Local Settings\Application
        // Data" one. The Local Settings temp patterns and the two Application Data patterns are
        // added on every version.
        if (!Platform.IS_WIN2008 && !Platform.IS_WINVISTA) {
            cdpSystemRule.getPatterns().add(TEMP_LOCAL_C);
        } else {
            cdpSystemRule.getPatterns().add(TEMP_ROAM);
            cdpSystemRule.getPatterns().add(TEMP_ROAM_A);
            cdpSystemRule.getPatterns().add(TEMP_ROAM_B);
        }
        // The 8.3 short-name form in the next pattern covers the same temp folders when paths are
        // written with short names.
        cdpSystemRule.getPatterns().add(TEMP_LOCAL_D);
        cdpSystemRule.getPatterns().add(TEMP_LOCAL_E);
        alPatternFilters.add(cdpSystemRule);

        // Exclude Office lock files
        tmpFilename = FilterRule.nextUniqueName(alPatternFilters,
                UNIQUE_NAME_PREFIX);
        FilterRule systemFile = new StartWithSchedule(tmpFilename, ASTERISK, true);
        systemFile.setMatchType("CUSTOM");

        // Matches names that start with "~$" and end in doc, dot, ppt or xls, all in lower case or
        // all in upper case, such as "~$report.doc" or "~$BUDGET.XLS". Mixed case like ".Doc", and
        // longer extensions like ".docx", do not match.
        systemFile.getPatterns().add("^\\~\\$.*\\.(doc|dot|ppt|xls|DOC|DOT|PPT|XLS)$");
        systemFile.setApplyToDirs(false);
        systemFile.setApplyToFiles(true);
        alPatternFilters.add(systemFile);

        // Print the filters when debug logging is on
        if (AppLog.DEBUG) {
            // With debug logging on, each rule's name, path, type and patterns are printed. The
            // patterns go straight to System.out after the debug line text, followed by a closing
            // quote.
            Iterator iSystemExclude = alPatternFilters.iterator();
            FilterRule curRule;
            while (iSystemExclude.hasNext()) {
                curRule = (FilterRule) iSystemExclude.next();
                AppLog.debugLine("BackupSet",
                        "[" + curRule.getName() + "] Path='" + curRule.getPath() + "' Type='" + curRule.getMatchType() + "' Pattern='");
                Iterator iPattern = curRule.getPatterns().iterator();
                while (iPattern.hasNext()) {
                    System.out.print(iPattern.next().toString());
                }
                System.out.println("'");
            }
        }
    }

    private static String getRecycleBinName() {
        // Chosen by OS version: "$Recycle.Bin" on Vista, 2008 and 7, "RECYCLER" on NT, 2000 and
        // XP, and "RECYCLED" on other Windows versions. Non-Windows platforms get "".
        if (Platform.IS_WINDOWS) {
            if (Platform.IS_WIN2008 || Platform.IS_WINVISTA || Platform.IS_WIN7)
                return "$Recycle.Bin";
            else if (Platform.IS_WINNT || Platform.IS_WIN2000 || Platform.IS_WINXP)
                return "RECYCLER";
            else
                return "RECYCLED";
        }
        return "";
    }

    // Returns the drive letters ("C:") of the fixed drives (drive type 3).
    private static ArrayList getSystemDrives() {
        // Each drive root is converted by DriveUtil and kept only when its type is 3, then cut to
        // its first two characters, so "C:\" becomes "C:".
        ArrayList validDrives = new ArrayList();
        String[] roots = DriveUtil.listDrives();
        for (int i = 0; i < roots.length; i++) {
            String root = DriveUtil.toDrivePath(roots[i]);
            int type = DriveUtil.getDriveType(root);
            if (type == 3) {
                validDrives.add(root.substring(0, 2));
            }
        }
        return validDrives;
    }

    public boolean equals(Object obj) {
        // Only another BackupSet can be equal; null and other types give false.
        boolean res = obj != null && (obj instanceof BackupSet);
        if (!res)
            return false;

        BackupSet bs = (BackupSet) obj;
        // Compares almost every setting, lists by List.equals, which is element by element and
        // order-sensitive. The other set's path lists are read through getters that compact them
        // in place, so a comparison can drop blank entries from it. Run-time values are not
        // compared: counters, timestamps, crypto, the loaded, dirty and read-only flags, and
        // command lists.
        res = this.sessionId.equals(bs.getSessionId()) && this.label.equals(bs.getLabel())
                && this.chunkSize == bs.getChunkSize() && this.fullBackupFlag.equals(bs.getFullBackupFlag())
                && this.includedPaths.equals(bs.getIncludedPaths())
                && this.excludedPaths.equals(bs.getExcludedPaths()) && this.pathRules.equals(bs.getPathRules())
                && this.retentionRules.equals(bs.getRetentionRules())
                && this.sourceRules.equals(bs.getSourceRules()) && this.destRules.equals(bs.getDestRules())
                && this.selectionFilters.equals(bs.getSelectionFilters()) && this.settings.equals(bs.getSettings())
                && this.encryptionSettings.equals(bs.getEncryptionSettings())
                && this.entries.equals(bs.getEntries()) && this.dataFilters.equals(bs.getDataFilters())
                && this.metadataFilters.equals(bs.getMetadataFilters())
                && this.scheduleSettings.equals(bs.getScheduleSettings())
                && this.compressionSettings.equals(bs.getCompressionSettings())
                && this.policies.equals(bs.getPolicies()) && this.backupType.equals(bs.getBackupType())
                && this.databaseHost.equals(bs.getDatabaseHost())
                && this.databaseUser.equals(bs.getDatabaseUser()) && this.outputDir.equals(bs.outputDir)
                && this.serviceName.equals(bs.getServiceName()) && this.password.equals(bs.getPassword())
                && this.serverName.equals(bs.getServerName())
                && this.timeoutSeconds == bs.getTimeoutSeconds() && this.retention.equals(bs.getRetention())
                && this.encodingName.equals(bs.getEncodingName()) && this.includeAll == bs.isIncludeAll()
                && this.loginName.equals(bs.getLoginName()) && this.loginPassword.equals(bs.getLoginPassword())
                && this.loginDomain.equals(bs.getLoginDomain())
                && this.checksumEnabled == bs.isChecksumEnabled()
                && this.maxFileSize == bs.getMaxFileSize() && this.maxVersions == bs.getMaxVersions()
                && this.encrypted == bs.isEncrypted() && this.batchSize == bs.getBatchSize()
                && this.threadCount == bs.getThreadCount() && this.deduplicated == bs.isDeduplicated()
                && this.destIsLocal == bs.isDestLocal() && this.sourceIsLocal == bs.isSourceLocal()
                && this.priority == bs.getPriority() && this.maxRetries == bs.getMaxRetries()
                && this.lastBackupTime == bs.getLastBackupTime() && this.createdTime == bs.getCreatedTime()
                && this.tempDir.equals(bs.getTempDir()) && this.retentionDays == bs.getRetentionDays()
                && this.enabled == bs.enabled && this.weeklySchedule.equals(bs.getWeeklySchedule())
                && this.monthlySchedule.equals(bs.getMonthlySchedule())
                && this.scheduleCode.equals(bs.getScheduleCode())
                && this.excludePattern.equals(bs.getExcludePattern())
                && this.excludePatternIsLocal == bs.isExcludePatternIsLocal() && this.active == bs.isActive()
                && this.progressInfo.equals(bs.getProgressInfo()) && this.localOnly == bs.isLocalOnly()
                && this.sourceMode.equals(bs.getSourceMode())
                && this.shadowCopyEnabled == bs.isShadowCopyEnabled()
                && this.connectTimeout == bs.getConnectTimeout()
                && this.maxConcurrent == bs.getMaxConcurrent()
                && this.customSources.equals(bs.getCustomSources())
                && this.customSourceFilters.equals(bs.getCustomSourceFilters())
                && this.hostAlias.equals(bs.getHostAlias()) && this.sourceHost.equals(bs.getSourceHost())
                && this.destHost.equals(bs.getDestHost())
                && this.settingsHolder.isNotifyEnabled() == bs.settingsHolder.isNotifyEnabled()
                && this.settingsHolder.getNotifyDelay() == bs.settingsHolder.getNotifyDelay()
                && this.settingsHolder.isRetryEnabled() == bs.settingsHolder.isRetryEnabled()
                && this.settingsHolder.getRetryDelay() == bs.settingsHolder.getRetryDelay()
                && this.settingsHolder.isVerifyEnabled() == bs.settingsHolder.isVerifyEnabled()
                && this.settingsHolder.getVerifyCount() == bs.settingsHolder.getVerifyCount()
                && this.securitySettings.equals(bs.getSecuritySettings())
                && this.notes.equals(bs.notes);

        // Any single difference above makes the result false.
        if (!res)
            return false;

        return true;
    }

    public Object clone() {
        // Starts from a fresh set with the same context, so the Windows helper and the holders
        // come from the short constructor. Then each field is copied: path lists into new lists,
        // rule and schedule lists with each element cloned, settings objects cloned. Not carried
        // over: crypto (resolved again on demand), the counters and timestamps from failCount to
        // endedAt, scheduleList, loaded, dirty, readOnly, the logout reminder, the local backup
        // settings, dataDirCache and sessionRetries.
        BackupSet config = new BackupSet(context);
        config.sessionId = this.sessionId;
        config.label = this.label;
        config.chunkSize = this.chunkSize;
        config.fullBackupFlag = this.fullBackupFlag;
        // New lists, so selection changes on the clone do not reach the original.
        config.includedPaths = copyIncludedPaths();
        config.excludedPaths = copyExcludedPaths();
        config.pathRules = copyPathRules();
        config.retentionRules = copyRetentionRules();
        config.sourceRules = copySourceRules();
        config.destRules = copyDestRules();
        config.selectionFilters = copySelectionFilters();
        // The settings objects are cloned through their own clone methods, each cast back to its
        // type.
        config.settings = (BackupSetOptions2) this.settings.clone();
        config.encryptionSettings = (PolicyFlags) this.encryptionSettings.clone();
        config.entries = copyEntries();
        config.dataFilters = copyDataFilters();
        config.metadataFilters = copyMetadataFilters();
        config.scheduleSettings = (BackupSchedule) this.scheduleSettings.clone();
        config.compressionSettings = (CompressionSettings) this.compressionSettings.clone();
        config.policies = copyPolicies();
        config.backupType = this.backupType;
        config.databaseHost = this.databaseHost;
        config.databaseUser = this.databaseUser;
        config.outputDir = this.outputDir;
        config.serviceName = this.serviceName;
        config.password = this.password;
        config.serverName = this.serverName;
        config.timeoutSeconds = this.timeoutSeconds;
        config.retention = (FileUtilCheck) this.retention.clone();
        config.encodingName = this.encodingName;
        config.includeAll = this.includeAll;
        config.loginName = this.loginName;
        config.loginPassword = this.loginPassword;
        config.loginDomain = this.loginDomain;
        config.checksumEnabled = this.checksumEnabled;
        config.maxFileSize = this.maxFileSize;
        config.maxVersions = this.maxVersions;
        config.encrypted = this.encrypted;
        config.batchSize = this.batchSize;
        config.threadCount = this.threadCount;
        config.deduplicated = this.deduplicated;
        config.destIsLocal = this.destIsLocal;
        config.sourceIsLocal = this.sourceIsLocal;
        config.priority = this.priority;
        config.maxRetries = this.maxRetries;
        config.lastBackupTime = this.lastBackupTime;
        config.createdTime = this.createdTime;
        config.tempDir = this.tempDir;
        config.retentionDays = this.retentionDays;
        config.enabled = this.enabled;
        config.weeklySchedule = (WeeklySchedule) this.weeklySchedule.clone();
        config.monthlySchedule = (MonthlySchedule2) this.monthlySchedule.clone();
        config.scheduleCode = this.scheduleCode;
        config.excludePattern = this.excludePattern;
        config.excludePatternIsLocal = this.excludePatternIsLocal;
        config.active = this.active;
        config.progressInfo = (ToggleValue) this.progressInfo.clone();
        config.localOnly = this.localOnly;
        config.sourceMode = this.sourceMode;
        config.shadowCopyEnabled = this.shadowCopyEnabled;
        config.connectTimeout = this.connectTimeout;
        config.maxConcurrent = this.maxConcurrent;
        config.customSources = copyCustomSources();
        config.customSourceFilters = copyCustomSourceFilters();
        config.hostAlias = this.hostAlias;
        config.sourceHost = this.sourceHost;
        config.destHost = this.destHost;
        // The holder's values are copied setting by setting into the clone's own fresh holder.
        config.settingsHolder.setConnectTimeout(this.settingsHolder.getConnectTimeout());
        config.settingsHolder.setMaxConcurrent(this.settingsHolder.getMaxConcurrent());
        config.settingsHolder.setShadowCopyEnabled(this.settingsHolder.isShadowCopyEnabled());
        config.settingsHolder.setSourceMode(this.settingsHolder.getSourceMode());
        // The custom source lists given to the clone's holder come from this holder's getters; the
        // clone's own customSources field was copied separately above.
        config.settingsHolder.setCustomSources(this.settingsHolder.getCustomSources());
        config.settingsHolder.setCustomSourceFilters(this.settingsHolder.getCustomSourceFilters());
        config.settingsHolder.setHostAlias(this.settingsHolder.getHostAlias());
        config.settingsHolder.setSourceOption(this.settingsHolder.getSourceOption());
        config.settingsHolder.setNotifyEnabled(this.settingsHolder.isNotifyEnabled());
        config.settingsHolder.setNotifyDelay(this.settingsHolder.getNotifyDelay());
        config.settingsHolder.setRetryEnabled(this.settingsHolder.isRetryEnabled());
        config.settingsHolder.setRetryDelay(this.settingsHolder.getRetryDelay());
        config.settingsHolder.setVerifyEnabled(this.settingsHolder.isVerifyEnabled());
        config.settingsHolder.setVerifyCount(this.settingsHolder.getVerifyCount());
        config.initialized = this.initialized;
        // The security settings are cloned, so the clone's createCrypto reads its own copy.
        config.securitySettings = (SecuritySettings) this.getSecuritySettings().clone();
        config.notes = this.notes;
        // The command lists are copied into new lists, and null is kept as null.
        config.preCommands = (this.preCommands == null) ? null : new ArrayList(this.preCommands);
        config.postCommands = (this.postCommands == null) ? null : new ArrayList(this.postCommands);
        config.databasePort = this.databasePort;
        config.shadowProtectPath = this.shadowProtectPath;

        return config;
    }

    private ArrayList copyIncludedPaths() {
        // Path strings are immutable, so a new list of the same strings is a full copy. Blank
        // entries are copied too, because the stored list is read directly.
        ArrayList list = new ArrayList();
        for (int i = 0; i < includedPaths.size(); i++)
            list.add((String) includedPaths.get(i));
        return list;
    }

    private ArrayList copyExcludedPaths() {
        ArrayList list = new ArrayList();
        for (int i = 0; i < excludedPaths.size(); i++)
            list.add((String) excludedPaths.get(i));
        return list;
    }

    private ArrayList copyPathRules() {
        ArrayList list = new ArrayList();
        // Each element must be a DailySchedule, or the cast throws ClassCastException; the same
        // holds for each copy helper below and its own element type.
        for (int i = 0; i < pathRules.size(); i++)
            list.add(((DailySchedule) pathRules.get(i)).clone());
        return list;
    }

    private ArrayList copyRetentionRules() {
        ArrayList list = new ArrayList();
        // Retention rules must be WeeklySchedule2 objects.
        for (int i = 0; i < retentionRules.size(); i++)
            list.add(((WeeklySchedule2) retentionRules.get(i)).clone());
        return list;
    }

    private ArrayList copySourceRules() {
        ArrayList list = new ArrayList();
        // Source rules must be MonthlySchedule objects.
        for (int i = 0; i < sourceRules.size(); i++)
            list.add(((MonthlySchedule) sourceRules.get(i)).clone());
        return list;
    }

    private ArrayList copyDestRules() {
        ArrayList list = new ArrayList();
        // Destination rules must be CustomSchedule objects.
        for (int i = 0; i < destRules.size(); i++)
            list.add(((CustomSchedule) destRules.get(i)).clone());
        return list;
    }

    private ArrayList copySelectionFilters() {
        ArrayList list = new ArrayList();
        // Each filter rule is cloned, so editing a rule on the clone leaves the original's rule
        // alone.
        for (int i = 0; i < selectionFilters.size(); i++)
            list.add(((FilterRule) selectionFilters.get(i)).clone());
        return list;
    }

    private ArrayList copyEntries() {
        ArrayList list = new ArrayList();
        // Entries must be BackupEntry objects, and each is cloned.
        for (int i = 0; i < entries.size(); i++)
            list.add(((BackupEntry) entries.get(i)).clone());
        return list;
    }

    private ArrayList copyDataFilters() {
        ArrayList list = new ArrayList();
        // Data filters must be FileRule objects; the metadata copy below uses the same type.
        for (int i = 0; i < dataFilters.size(); i++)
            list.add(((FileRule) dataFilters.get(i)).clone());
        return list;
    }

    private ArrayList copyMetadataFilters() {
        ArrayList list = new ArrayList();
        for (int i = 0; i < metadataFilters.size(); i++)
            list.add(((FileRule) metadataFilters.get(i)).clone());
        return list;
    }

    private ArrayList copyPolicies() {
        ArrayList list = new ArrayList();
        // Policies must be IpRangeEntry objects, and each is cloned.
        for (int i = 0; i < policies.size(); i++)
            list.add(((IpRangeEntry) policies.get(i)).clone());
        return list;
    }

    private ArrayList copyCustomSources() {
        ArrayList list = new ArrayList();
        // The custom source strings are copied into a new list, blanks included.
        for (int i = 0; i < customSources.size(); i++)
            list.add((String) customSources.get(i));
        return list;
    }

    private ArrayList copyCustomSourceFilters() {
        ArrayList list = new ArrayList();
        // The custom source filters are cloned element by element, like the selection filters.
        for (int i = 0; i < customSourceFilters.size(); i++)
            list.add(((FilterRule) customSourceFilters.get(i)).clone());
        return list;
    }

    /**
     * Returns the selection list for the source mode; empty for all-volume.
     * 
     * @return ArrayList The list of selections
     */
    public ArrayList getSelectionList() {
        // For all-volume a new empty list is returned, so anything added to it is not kept.
        if (this.isAllVolume()) {
            return new ArrayList();
        } else if ("backup-source".equals(this.sourceMode)) {
            // For backup-source the live included list itself is returned.
            return this.includedPaths;
        } else { // custom-source
            // Any other mode returns the live custom sources field directly, without the blank
            // removal that getCustomSources performs.
            return this.customSources;
        }
    }

    /** Returns the schedule code. */
    public String getScheduleCode() {
        return this.scheduleCode;
    }

    /** Returns true if the specified host is this host. */
    private boolean isLocalHost(String _host) {
        // "*" always means this host; null, or an unknown local host name, gives false.
        boolean result = false;
        if ("*".equals(_host))
            return true;
        if (_host != null && Platform.getHostName() != null) {
            // On Windows the host name is compared ignoring case.
            if (Platform.IS_WINDOWS) {
                result = Platform.getHostName().equalsIgnoreCase(_host);
            } else {
                // Elsewhere the comparison is exact, and "localhost" and "localhost.localdomain"
                // also count as local.
                result = Platform.getHostName().equals(_host) || "localhost".equals(_host)
                        || "localhost.localdomain".equals(_host);
            }
        }
        return result;
    }

    /** Returns hostAlias. */
    public String getHostAlias() {
        return hostAlias;
    }

    /** Sets hostAlias and updates the localOnly flag. */
    public void setHostAlias(String hostAlias) {
        // "*" stands for this machine's name.
        if ("*".equals(hostAlias))
            this.hostAlias = Platform.getHostName();
        else
            this.hostAlias = hostAlias;

        // Recomputed on every call, so it overwrites any value from setLocalOnly. It is true only
        // on Windows with a local alias.
        localOnly = (Platform.IS_WINDOWS && isLocalHost(this.hostAlias)) ? true : false;
    }

    /** Returns sourceHost. */
    public String getSourceHost() {
        return sourceHost;
    }

    /** Sets sourceHost. */
    public void setSourceHost(String sourceHost) {
        // "*" is stored as given here, and isLocalHost treats it as local.
        this.sourceHost = sourceHost;
        sourceIsLocal = isLocalHost(this.sourceHost);
    }

    /** Returns destHost. */
    public String getDestHost() {
        return destHost;
    }

    /** Sets destHost. */
    public void setDestHost(String destHost) {
        // The locality flag follows the host on every change.
        this.destHost = destHost;
        destIsLocal = isLocalHost(this.destHost);
    }

    /**
     * These flags have no effect inside this class; clone does not copy them, and equals does not
     * compare them.
     */
    public boolean isLoaded() {
        return loaded;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    // For Windows Image catalog folder
    private File getWindowsImageDir(String dataDir) {
        // Null for a path that is not an image path. Otherwise the result is the
        // "WindowsImageBackup" folder inside the output folder, with a separator added only when
        // missing; for example "D:\out" gives "D:\out\WindowsImageBackup".
        if (SystemImageUtil.isImagePath(dataDir)) {
            String path = this.getOutputDir();
            if (!path.endsWith(File.separator))
                path += File.separator;

            String winImageDirPath = path + "WindowsImageBackup";
            return new File(winImageDirPath);
        }
        return null;
    }

    public void setContext(AppContext context) {
        // Only the context is replaced; the Windows helper keeps the value taken at construction.
        this.context = context;
    }

    public boolean isEnforced() {
        // The policy decides by session ID. setCrypto and getCrypto consult it to choose where the
        // crypto comes from.
        return DefaultBackupSetPolicy.isEnforcement(this.getSessionId());
    }

    public InputStream openInputStream(String filePath) throws FileNotFoundException {
        // For the two Windows image types, an image path is read through a stream over the image
        // folder; any other path is opened by DeltaFiles.
        if ("Microsoft Windows System Backup".equals(this.getBackupType())
                || "System State".equals(this.getBackupType())) {
            File winImgDir = this.getWindowsImageDir(filePath);
            if (winImgDir != null) {
                // The buffer is 8 * 1024 = 8192 bytes.
                return new BufferedFileStream(winImgDir, 8 * 1024);
            }
        }
        // The second argument is false for every path opened here.
        return DeltaFiles.open(filePath, false);
    }

    public String getNotes() {
        return this.notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean isSupported() {
        // Every set reports itself as supported, whatever its type.
        return true;
    }

    public boolean isFileType() {
        // Exact, case-sensitive comparison with "FILE".
        return "FILE".equals(this.backupType);
    }

    public boolean isEmptySelection() {
        // System State always counts as having a selection.
        if ("System State".equals(this.getBackupType()))
            return false;

        // Reading through the getter also removes blank entries, so a list that held only blanks
        // counts as empty.
        ArrayList selectedPaths = this.getIncludedPaths();
        if (selectedPaths != null && selectedPaths.size() > 0)
            return false;

        // Any selection filter also counts as a selection. Custom sources and the source mode are
        // not considered.
        ArrayList selectionFilters = this.getSelectionFilters();
        if (selectionFilters != null && selectionFilters.size() > 0)
            return false;

        return true;
    }

    // the set as the profile's jobs and screens name it: its ID, name and type, the commands run
    // before and after a backup, and the database logon

    private ArrayList preCommands = new ArrayList();

    /**
     * Starts as an empty list. The pre- and post-command lists are copied by clone and not
     * compared by equals.
     */
    private ArrayList postCommands = new ArrayList();

    /**
     * The database port, held as text and empty by default.
     */
    private String databasePort = "";

    /**
     * The folder path returned by getShadowProtectPath and getShadowProtectHome; empty by default.
     */
    private String shadowProtectPath = "";

    /**
     * Neither copied by clone nor compared by equals.
     */
    private boolean logoutReminderEnabled = false;

    public String getId() {
        // The ID, name and type below are the session ID, label and backup type fields under other
        // names.
        return this.sessionId;
    }

    public String getName() {
        return this.label;
    }

    public String getType() {
        return this.backupType;
    }

    /**
     * getID and getBackupSetId both return the session ID.
     */
    public String getID() {
        return getId();
    }

    public String getBackupSetId() {
        return getId();
    }

    public String getBackupSetName() {
        return getName();
    }

    public String getDisplayName() {
        return getName();
    }

    public String getBackupSetType() {
        return getType();
    }

    public ArrayList getSourceList() {
        // getSourceList, getSelectedPaths and getSelectedFiles all return the live included list
        // after blank removal.
        return getIncludedPaths();
    }

    public ArrayList getSelectedPaths() {
        return getIncludedPaths();
    }

    public ArrayList getSelectedFiles() {
        return getIncludedPaths();
    }

    public void clearSelectedPaths() {
        // Empties both path lists, as clearSelections does.
        clearSelections();
    }

    public boolean isIncluded(String path) {
        // True when the path is fully selected.
        return isSelectedPath(path);
    }

    public boolean hasIncludedChild(String path) {
        // True when the path has selected or excluded entries below it.
        return isIncludedPath(path);
    }

    public ArrayList getFilterRules() {
        return getSelectionFilters();
    }

    /** True when the path is one of the selected source paths. */
    public boolean isSourcePath(String path) {
        return isSelectedPath(path);
    }

    /** True when the path is a parent of selected source paths. */
    public boolean isSourceParentPath(String path) {
        return isIncludedPath(path);
    }

    // the Windows network logon the set's sources are read with

    public String getNetworkUser() {
        // The same login fields as getWindowsUser, getWindowsPassword and getWindowsDomain.
        return getLoginName();
    }

    public String getNetworkPassword() {
        return getLoginPassword();
    }

    public String getNetworkDomain() {
        return getLoginDomain();
    }

    /** The folder ShadowProtect is installed in. */
    public String getShadowProtectPath() {
        return this.shadowProtectPath;
    }

    public void setShadowProtectPath(String shadowProtectPath) {
        this.shadowProtectPath = shadowProtectPath;
    }

    /**
     * Same value as getShadowProtectPath.
     */
    public String getShadowProtectHome() {
        return getShadowProtectPath();
    }

    /**
     * Plain flag; nothing in this class acts on it.
     */
    public boolean isLogoutReminderEnabled() {
        return this.logoutReminderEnabled;
    }

    public void setLogoutReminderEnabled(boolean logoutReminderEnabled) {
        this.logoutReminderEnabled = logoutReminderEnabled;
    }

    public ArrayList getPreCommands() {
        return this.preCommands;
    }

    public void setPreCommands(ArrayList preCommands) {
        this.preCommands = preCommands;
    }

    public ArrayList getPostCommands() {
        return this.postCommands;
    }

    /**
     * The same list object as getPostCommands.
     */
    public ArrayList getPostBackupCommands() {
        return getPostCommands();
    }

    /**
     * Replaces the list that getPostCommands returns.
     */
    public void setPostBackupCommands(ArrayList postCommands) {
        this.postCommands = postCommands;
    }

    public String getUsername() {
        // The database user, as used by the expansion handlers.
        return getDatabaseUser();
    }

    public void setUsername(String user) {
        setDatabaseUser(user);
    }

    public String getHost() {
        // The database host, not sourceHost or the connection's host.
        return getDatabaseHost();
    }

    public void setHost(String host) {
        setDatabaseHost(host);
    }

    public String getPort() {
        // The port is kept as text, so the value is returned without any parsing or range check.
        return this.databasePort;
    }

    public void setPort(String port) {
        this.databasePort = port;
    }

    /** The Oracle database's SID, kept as its service name. */
    public String getSid() {
        return getServiceName();
    }

    public void setSid(String sid) {
        setServiceName(sid);
    }

    /** The set's own folder, where its temporary files are kept. */
    public String getHomePath() {
        return getTempDir();
    }

    /** The folder of the set's local copy. */
    public String getLocalRoot() {
        return getStoragePath();
    }

    /** The set's local copy settings, made with the current context when first asked for. */
    private LocalBackupSettings localBackupSettings;

    public LocalBackupSettings getLocalBackupSettings() {
        // Made on first use with ServerMode's context rather than this set's context field. It is
        // kept until it is replaced and is not carried over by clone.
        if (this.localBackupSettings == null)
            this.localBackupSettings = new LocalBackupSettings(ServerMode.getContext());
        return this.localBackupSettings;
    }

    public void setLocalBackupSettings(LocalBackupSettings localBackupSettings) {
        // Replaces the stored settings; a later getter call creates new settings only if null was
        // stored.
        this.localBackupSettings = localBackupSettings;
    }

    /**
     * getLocalSettings and getLocalCopySettings both return the same object as
     * getLocalBackupSettings.
     */
    public LocalBackupSettings getLocalSettings() {
        return getLocalBackupSettings();
    }

    public LocalBackupSettings getLocalCopySettings() {
        return getLocalBackupSettings();
    }
}
