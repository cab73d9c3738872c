/*
 * Drives Exchange database and log backups and shadow restores through an MSExchangeBackupManager,
 * and supplies that manager's process with the file paths it writes to. One constructor serves
 * backup: it reads the installed Exchange version from the registry, checks that version against
 * the backup set and reads the license. The other constructor serves restore from a
 * RestoreFileSet. Version numbers are cached in static fields shared by all instances and loaded
 * on first use. Path requests build names under backupPath from encoded segments plus a suffix
 * derived from randomSeed, and on an unlicensed instance every counted request after the second
 * raises a warning. Package-level static bridges give other classes in the package access to
 * private state and helpers.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.EventListener2;
import com.ixdaria.afc.microsoft.MSExchangeBackupEvent;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt.ExchangeNotInstalled;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.FileUtilHelper;
import com.ixdaria.afc.util.ProgressHandler;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.BackupContext;

import java.io.File;

public class ExchangeBackup
{
    /**
     * Shared message resource used for every localized warning and error built in this class.
     */
    private static final ObcRes         res               = BackupContext.getRes();
    /**
     * Version parts read from the registry; -1 means not yet loaded. getExchangeVersion and
     * getFullVersion call loadRegistryVersion while exchangeMajor is still -1. Because these
     * fields are static, one load serves every instance.
     */
    private static long                 exchangeMajor     = -1;
    private static long                 exchangeMinor     = -1;
    private static long                 buildMajor        = -1;
    private static long                 buildMinor        = -1;
    private static boolean              dummy             = false;

    /**
     * The backup constructor registers backupListener on backupEvent and the restore constructor
     * registers restoreListener. logEventListener is attached to setEvent only while
     * backupDatabase or backupLog runs.
     */
    private MSExchangeBackupEvent.Listener backupListener = new SnapShotEventAdapter(this);
    private EventListener2              logEventListener  = new RestoreFlagAdapter(this);
    private MSExchangeBackupEvent.Listener restoreListener = new ExchangeRestoreEventAdapter(this);

    private MSExchangeBackupEvent       backupEvent       = new MSExchangeBackupEvent();
    /**
     * Reset to false before each manager call. setRunning lets other classes in the package change
     * it, and isRunningOf reads it.
     */
    private boolean                     running           = false;
    private FileUtilHelper              fileUtil          = new FileUtilHelper();
    /**
     * Counts calls to getDatabaseFile, getLogFile and getFileInDir. isNotEnabled compares it
     * against 2 when the instance is unlicensed.
     */
    private int                         callCount         = 0;
    private boolean                     licensed;

    private String                      backupPath;
    private BackupSet                   pathSource        = null;
    /**
     * Passed to makeSuffix for every generated path, so all names from one instance end in the
     * same suffix.
     */
    protected long                      randomSeed;
    private BackupSetEvent              setEvent;
    private MSExchangeBackupManager     backupManager;

    /**
     * Set true when an Exchange 14 or v8.0 setup key is found; the older Services Version branch
     * of loadRegistryVersion leaves it as it was.
     */
    public static boolean               installed         = false;

    private RestoreFileSet              restoreSet        = null;
    private EventDispatcher             restoreSetWrapper;

    /**
     * Code chosen by setType: 0 DATABASE, 1 COPY, 2 LOG, 3 DIFFERENTIAL.
     */
    private int                         backupType        = 0;

    /**
     * Backup mode: registers the snapshot listener and loads the registry version, which throws
     * ExchangeNotInstalled when no Exchange setup key exists. createBackupManager then compares
     * the set's Exchange version with the installed one. The license flag read last decides
     * whether isNotEnabled can ever block path requests.
     */
    public ExchangeBackup(
        String backupPath,
        long randomSeed,
        BackupSet pathSource,
        BackupSetEvent setEvent,
        BackupContext context) throws MSExchangeExpt
    {
        this.backupPath = backupPath;
        this.randomSeed = randomSeed;
        this.pathSource = pathSource;
        this.setEvent = setEvent;
        this.backupEvent.addListener(backupListener);
        // Rereads the registry on every backup construction, refreshing the static version cache
        // that createBackupManager then reads.
        loadRegistryVersion();

        backupManager = createBackupManager(pathSource.getExchangeVersion(), backupEvent);

        licensed = context.getLicense().isExchangeLicensed();
    }

    /**
     * Restore mode: registers the restore listener and checks the restored job's type version
     * against the installed Exchange version. In this mode setEvent and pathSource stay null and
     * licensed stays false; pathExists checks for the null pathSource.
     */
    public ExchangeBackup(
        String backupPath,
        RestoreFileSet restoreSet,
        EventDispatcher restoreSetWrapper) throws MSExchangeExpt
    {
        this.backupPath = backupPath;
        this.restoreSet = restoreSet;

        this.restoreSetWrapper = restoreSetWrapper;
        this.backupEvent.addListener(restoreListener);
        backupManager = createBackupManager(restoreSet.getJobInfo().getTypeVersion(), backupEvent);
    }

    /**
     * The second argument is the version the set or job was made with. That version and the
     * installed version must either both start with "14" or both not: installed "14" with set "8"
     * throws BS_EXCHANGE_VERSION_MISMATCH, and so does installed "6.5" with set "14". The manager
     * is then fetched for the installed version's family. A failure to load the native library is
     * reported as BS_FAIL_RUN_32_BIT, naming the set's version.
     */
    public static MSExchangeBackupManager createBackupManager(String backupPath, MSExchangeBackupEvent backupEvent) throws MSExchangeExpt
    {
        MSExchangeBackupManager backupManager = null;

        if (ExchangeBackup.isVersion14(ExchangeBackup.getExchangeVersion()))
        {
            if (!ExchangeBackup.isVersion14(backupPath))
                throw new MSExchangeExpt(BackupContext.getRes().getMessage("BS_EXCHANGE_VERSION_MISMATCH"));
        }
        else
        {
        	if (ExchangeBackup.isVersion14(backupPath))
                throw new MSExchangeExpt(BackupContext.getRes().getMessage("BS_EXCHANGE_VERSION_MISMATCH"));
        }

        try
        {
            backupManager = MSExchangeBackupManager.getInstance(backupEvent, ExchangeBackup.isVersion14(ExchangeBackup.getExchangeVersion()));
        }
        catch (MSExchangeExpt.ExchangeFailLoadNativeDll e)
        {
        	throw new MSExchangeExpt(BackupContext.getRes().getMessage("BS_FAIL_RUN_32_BIT", MSExchangeBackupManager.getExchangeDisplayName(backupPath)));
        }

        return backupManager;
    }

    /**
     * Attaches logEventListener to setEvent only for the duration of the manager's database
     * backup. The finally block detaches it even when the manager throws, so repeated runs never
     * stack listeners. The method is synchronized, so one instance runs one manager operation at a
     * time.
     */
    public synchronized void backupDatabase()
    {
        String message = "";
        running = false;

        setEvent.addListener(logEventListener);
        try
        {
            ExchangeTruncatingBackupOption backupOption = new ExchangeTruncatingBackupOption(this);
            this.backupManager.backupDatabase(backupOption);
        }
        finally
        {
            setEvent.removeListener(logEventListener);
        }

    }

    /**
     * Handles the listener the same way as backupDatabase, but runs a log backup with the
     * secondary truncating option.
     */
    public synchronized void backupLog()
    {
        String message = "";
        running = false;

        setEvent.addListener(logEventListener);

        try
        {
    		ExchangeTruncatingBackupOptionSecondary backupOption = new ExchangeTruncatingBackupOptionSecondary(this);
            this.backupManager.backupLog(backupOption);
        }
        finally
        {
            setEvent.removeListener(logEventListener);
        }
    }

    public void clearDir()
    {
        File file = new File(backupPath);
        fileUtil.clearDir(file, true);
    }

    public String getPath()
    {
        return backupPath;
    }

    /**
     * Asks pathSource for a file or directory named Microsoft Exchange Server/storeName. This
     * needs a backup-mode instance, because pathSource is null in restore mode.
     */
    private boolean existsUnder(String storeName)
    {
        String path = "Microsoft Exchange Server" + File.separator + storeName;
        return pathSource.hasFile(path) || pathSource.hasDirectory(path);
    }

    /**
     * Appends each non-null, non-empty component in order. For example, storeName "SG1",
     * storageName "", serverName "SRV1" and directoryName null give Microsoft Exchange
     * Server/SG1/SRV1 with the platform separator.
     */
    private boolean existsPath(String storeName, String storageName, String serverName, String directoryName)
    {
        String path = "Microsoft Exchange Server" + File.separator + storeName;
        if (storageName != null && !"".equals(storageName))
            path += File.separator + storageName;
        if (serverName != null && !"".equals(serverName))
            path += File.separator + serverName;
        if (directoryName != null && !"".equals(directoryName))
            path += File.separator + directoryName;
        return pathSource.hasFile(path) || pathSource.hasDirectory(path);
    }

    private boolean isRunning()
    {
        return this.running;
    }

    /**
     * Returns backupPath/store/storage/display/database/fileName plus the seed suffix. The four
     * middle segments go through encodePathSegment and fileName is used as given. Once
     * isNotEnabled is true, it logs a local and a remote warning and returns an empty string
     * instead of a path.
     */
    private String getDatabaseFile(String storeName, String storageName, String displayName, String databaseName, String storeGuid, String fileName)
    {
        String databaseFile;
        String realFile;
        // Incremented before the license check, so on an unlicensed instance the call that brings
        // the count to 3 is the first one refused.
        callCount++;

        if (isNotEnabled())
        {
            String message = res.getMessage("BS_MSEXCHANGE_NOT_ENABLED_DB", new Integer(2), storeName, storageName, displayName, databaseName);
            setEvent.fireLogLocalWarnEvent(message);
            setEvent.fireLogWarnEvent(message);
            return "";
        }

        databaseFile = backupPath +
            File.separator + encodePathSegment(storeName) +
            File.separator + encodePathSegment(storageName) +
            File.separator + encodePathSegment(displayName) +
            File.separator + encodePathSegment(databaseName) +
            File.separator + fileName;
        realFile = databaseFile + fileUtil.makeSuffix(randomSeed);
        return realFile;
    }

    /**
     * Works like getDatabaseFile one level shallower: backupPath/store/storage/display/folderName
     * plus the suffix, with folderName not encoded. It uses the same counting and the same
     * empty-string refusal.
     */
    private String getLogFile(String storeName, String storageName, String displayName, String folderName)
    {
        String logFile;
        String realFile;
        callCount++;

        if (isNotEnabled())
        {
            String message = res.getMessage("BS_MSEXCHANGE_NOT_ENABLED_LOG", new Integer(2), storeName, storageName, displayName, folderName);
            setEvent.fireLogLocalWarnEvent(message);
            setEvent.fireLogWarnEvent(message);
            return "";
        }

        logFile = backupPath +
        File.separator + encodePathSegment(storeName) +
        File.separator + encodePathSegment(storageName) +
        File.separator + encodePathSegment(displayName) +
        File.separator + folderName;
        realFile = logFile + fileUtil.makeSuffix(randomSeed);
        return realFile;
    }

    /**
     * Builds storeGuid/Guid plus the suffix as a relative name. Unlike the other builders it
     * neither prefixes backupPath nor counts against callCount.
     */
    private String getGuidFile(String storeGuid)
    {
        String guidFile;
        String realFile;

        guidFile = storeGuid + File.separator + "Guid";
        realFile = guidFile + fileUtil.makeSuffix(randomSeed);
        return realFile;
    }

    /**
     * Keeps ASCII letters, digits, space and { } ( ) - _ , . and writes every other char as %u
     * plus four lowercase hex digits, padding by hand because toHexString drops leading zeros. For
     * example, ':' (0x3A) becomes %u003a, tab (0x9) becomes %u0009 and 0x4E2D becomes %u4e2d. Null
     * and empty segments come back unchanged, and a supplementary character yields two escapes,
     * one per char.
     */
    private String encodePathSegment(String segment)
    {
        String encoded;

        if (segment == null || "".equals(segment))
            return segment;
        StringBuffer buffer = new StringBuffer(segment.length() * 2);
        for (int ii = 0; ii < segment.length(); ii++)
        {
            char ch = segment.charAt(ii);
            if (('a' <= ch && ch <= 'z') ||
                ('A' <= ch && ch <= 'Z') ||
                ('0' <= ch && ch <= '9') ||
                ch == '{' || ch == '}' ||
                ch == '(' || ch == ')' ||
                ch == '-' || ch == '_' ||
                ch == ',' || ch == '.' ||
                ch == ' ')
                buffer.append(ch);
            else
            {
                if (ch < 0x10)
                    buffer.append("%u000");
                else
                if (ch < 0x100)
                    buffer.append("%u00");
                else
                if (ch < 0x1000)
                    buffer.append("%u0");
                else
                    buffer.append("%u");
                buffer.append(Integer.toHexString(ch));
            }
        }
        encoded = buffer.toString();
        return encoded;
    }

    /**
     * An unlicensed instance gets two counted path requests; from the third, callCount is 3 and
     * this returns true. A licensed instance is never blocked.
     */
    public boolean isNotEnabled()
    {
        if (licensed)
            return false;
        return callCount > 2;
    }

    /**
     * Counts the request and logs the not-enabled warning when due. Unlike getDatabaseFile, it
     * still creates backupPath/dirName if missing and returns the absolute path of fileName plus
     * the suffix inside that directory.
     */
    private String getFileInDir(String dirName, String fileName)
    {
        callCount++;
        if (isNotEnabled())
        {
            String message = res.getMessage("BS_MSEXCHANGE_NOT_ENABLED_LOG", new Integer(2)) ;
            setEvent.fireLogLocalWarnEvent(message);
            setEvent.fireLogWarnEvent(message);
        }
        File dir = new File(backupPath, dirName);
        if (!FileOps.exists(dir))
        {
            FileOps.mkdirs(dir);
        }
        String suffix = fileUtil.makeSuffix(randomSeed);
        File file = new File(dir, fileName + suffix);
        return file.getAbsolutePath();
    }

    /**
     * Tries the Exchange 14 setup keys first, then v8.0, then the older Services Version value,
     * and takes the first whose major value is not -1; each call overwrites the static cache. In
     * the older branch, 0x41 is recorded as 6.5 and any other value as 6.0. buildMajor comes from
     * ServicePackBuild, else NewestBuild, else 0, and buildMinor is not read. When no key is found
     * it throws ExchangeNotInstalled.
     */
    public static void loadRegistryVersion() throws ExchangeNotInstalled
    {
        ProgressHandler progress = new ProgressHandler();

        exchangeMajor = progress.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\ExchangeServer\\v14\\Setup\\MsiProductMajor");
        if (exchangeMajor != -1)
        {
            installed = true;
            exchangeMinor = progress.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\ExchangeServer\\v14\\Setup\\MsiProductMinor");
            buildMajor = progress.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\ExchangeServer\\v14\\Setup\\MsiBuildMajor");
            buildMinor = progress.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\ExchangeServer\\v14\\Setup\\MsiBuildMinor");
        }
        else
        {
            exchangeMajor = progress.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\v8.0\\Setup\\MsiProductMajor");
            if (exchangeMajor != -1)
            {
                installed = true;
                exchangeMinor = progress.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\v8.0\\Setup\\MsiProductMinor");
                buildMajor = progress.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\v8.0\\Setup\\MsiBuildMajor");
                buildMinor = progress.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\v8.0\\Setup\\MsiBuildMinor");
            }
            else
            {
                exchangeMajor = progress.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\Setup\\Services Version");
                if (exchangeMajor != -1)
                {
                    if (exchangeMajor == 0x41)
                    {
                        exchangeMajor = 6;
                        exchangeMinor = 5;
                        buildMajor = progress.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\Setup\\ServicePackBuild");
                        if (buildMajor == -1)
                            buildMajor = progress.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\Setup\\NewestBuild");
                        if (buildMajor == -1)
                            buildMajor = 0;
                    }
                    else
                    {
                        exchangeMajor = 6;
                        exchangeMinor = 0;
                        buildMajor = progress.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\Setup\\ServicePackBuild");
                        if (buildMajor == -1)
                            buildMajor = progress.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\Setup\\NewestBuild");
                        if (buildMajor == -1)
                            buildMajor = 0;
                    }
                }
                else
                {
                    // exchange is not installed
                    throw new ExchangeNotInstalled();
                }
            }
        }
    }

    /**
     * Resolves fullPath plus the seed suffix under backupPath and returns the absolute path,
     * without counting or creating directories.
     */
    public String getSuffixedPath(String fullPath)
    {
        String suffix = fileUtil.makeSuffix(randomSeed);
        File file = new File(backupPath, fullPath + suffix);
        return file.getAbsolutePath();
    }

    /**
     * Runs the same test as existsUnder on a path the caller built, but returns false when there
     * is no pathSource, as in restore mode.
     */
    private boolean pathExists(String path)
    {
        if (pathSource != null)
        {
            boolean isFile = pathSource.hasFile(path);
            boolean isDir = pathSource.hasDirectory(path);

            return isFile || isDir;
        }
        return false;
    }

    /**
     * An empty subPath returns backupPath itself, so no trailing separator is added.
     */
    public String getSubPath(String subPath)
    {
        if ("".equals(subPath))
            return getPath();
        else
            return getPath() + File.separator + subPath;
    }

    public int getType()
    {
        return this.backupType;
    }

    /**
     * Unrecognized strings leave the previous code in place; the code starts at 0.
     */
    public void setType(String type)
    {
        if ("DATABASE".equals(type))
            this.backupType = 0;
        else
        if ("COPY".equals(type))
            this.backupType = 1;
        else
        if ("LOG".equals(type))
            this.backupType = 2;
        else
        if ("DIFFERENTIAL".equals(type))
            this.backupType = 3;
    }

    /**
     * Restores from the shadow copy named by id using the non-truncating option. As in the backup
     * methods, running is cleared first.
     */
    public synchronized void restoreShadow(String id)
    {
        running = false;

        ExchangeNonTruncatingBackupOption restoreOption = new ExchangeNonTruncatingBackupOption(this);
        backupManager.restoreByShadow(id, restoreOption);
    }

    /**
     * Maps the cached short version to the manager's display name, loading the registry first if
     * needed.
     */
    public static String getExchangeDisplayVersion() throws ExchangeNotInstalled
    {
        return MSExchangeBackupManager.getExchangeDisplayName(getExchangeVersion());
    }

    /**
     * Major 6 keeps its minor, giving "6.5" or "6.0". Other majors come back alone, such as "14"
     * or "8", which is the form isVersion14 and isExchange2007 test.
     */
    public static String getExchangeVersion() throws ExchangeNotInstalled
    {
        if(exchangeMajor == -1)
            loadRegistryVersion();
        if (exchangeMajor == 6)
            return new Long(exchangeMajor).toString() + "." + new Long(exchangeMinor).toString();
        else
            return new Long(exchangeMajor).toString();
    }

    public static String getFullVersion() throws ExchangeNotInstalled
    {
        if(exchangeMajor == -1)
            loadRegistryVersion();
        String version = "";
        version += exchangeMajor;
        version += ".";
        version += exchangeMinor;
        version += ".";
        version += buildMajor;
        if (buildMinor != -1)
            version += "." + buildMinor;

        return version;
    }

    /**
     * Tests the prefix only: "14" and "14.1" count, while "", "8" and "6.5" do not.
     */
    public static boolean isVersion14(String exchangeVersion)
    {
    	if("".equals(exchangeVersion))
    	{
    		return false;
    	}
        return exchangeVersion.startsWith("14");
    }

    /**
     * Counts the segments split on '\', or on '/' when the path has no '\'. Exactly 4 is valid
     * for a GUID path; otherwise 3 or 4 is valid.
     */
    public static boolean isValidPath(String path, boolean isGUID)
    {
        // A path with no backslash splits into one segment, so it is split again on forward
        // slashes.
        String[] arr = StringUtil.split(path, "\\");
        if (arr.length == 1)
            arr = StringUtil.split(path, "/");
        if (arr.length == -1)
            return false;
        if (isGUID)
        {
            if (arr.length == 4)
            {
                String pathXX = arr[0];
                String pathYY = arr[2];
                String pathZZ = arr[1];
                String pathAA = arr[3];
                return true;
            }
        }
        else
        {
            if (arr.length == 3 || arr.length == 4)
                return true;
        }
        return false;
    }

    /**
     * These static package-level bridges let classes in this package reach the private state and
     * helpers of a given instance.
     */
    static BackupSetEvent getBackupSetEvent(ExchangeBackup backup)
    {
        return backup.setEvent;
    }

    static EventDispatcher getRestoreSetWrapper(ExchangeBackup backup)
    {
        return backup.restoreSetWrapper;
    }

    static ObcRes getRes()
    {
        return res;
    }

    /**
     * Sets the flag that backupDatabase, backupLog and restoreShadow reset to false before they
     * call the manager.
     */
    static void setRunning(ExchangeBackup backup, boolean running)
    {
        backup.running = running;
    }

    static boolean isRunningOf(ExchangeBackup backup)
    {
        return backup.isRunning();
    }

    static boolean existsUnderOf(ExchangeBackup backup, String storeName)
    {
        return backup.existsUnder(storeName);
    }

    static boolean existsPathOf(ExchangeBackup backup, String storeName, String storageName, String serverName, String directoryName)
    {
        return backup.existsPath(storeName, storageName, serverName, directoryName);
    }

    static String getDatabaseFileOf(ExchangeBackup backup, String storeName, String storageName, String displayName, String databaseName, String storeGuid, String fileName)
    {
        return backup.getDatabaseFile(storeName, storageName, displayName, databaseName, storeGuid, fileName);
    }

    static String getLogFileOf(ExchangeBackup backup, String storeName, String storageName, String displayName, String folderName)
    {
        return backup.getLogFile(storeName, storageName, displayName, folderName);
    }

    static String getGuidFileOf(ExchangeBackup backup, String storeGuid)
    {
        return backup.getGuidFile(storeGuid);
    }

    static String getFileInDirOf(ExchangeBackup backup, String dirName, String fileName)
    {
        return backup.getFileInDir(dirName, fileName);
    }

    static boolean pathExistsOf(ExchangeBackup backup, String path)
    {
        return backup.pathExists(path);
    }

    /**
     * Exchange 2007 reports version 8.
     */
    public static boolean isExchange2007(String exchangeVersion)
    {
        // A null version returns false rather than failing.
        return exchangeVersion != null && exchangeVersion.startsWith("8");
    }
}
