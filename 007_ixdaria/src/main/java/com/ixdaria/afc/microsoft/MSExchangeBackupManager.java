/*
 * Lists, backs up and restores Exchange servers, storage groups and databases through native code,
 * and classifies backup paths and file names for the callers. The static getInstance methods
 * choose a manager by version string, load the native library once per class, and check that the
 * backup DLL is loaded before handing the shared instance back. The listing path runs list, then
 * listNodes, then the native listServers and list calls. It then reads nodeMap, whose child lists
 * addBackupNode and addNode fill. The static helpers turn a selected path into a node type by its
 * depth, and volumeMap maps volume prefixes to shadow-copy prefixes in both directions.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.microsoft.MSExchangeExpt.ExchangeFailLoadNativeDll;
import com.ixdaria.afc.microsoft.MSExchangeExpt.ExchangeNotInstalled;
import com.ixdaria.afc.microsoft.MSExchangeExpt.UnableToLoadLibrary;
import com.ixdaria.afc.util.LogFormatter;
import com.ixdaria.afc.util.StringSplitter;
import com.ixdaria.vmbackup.PathEntry;
import com.ixdaria.vmbackup.SystemConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public class MSExchangeBackupManager
{
    /**
     * Read once when the class loads; any case of "true" in the system property turns on the
     * console tracing used throughout.
     */
    public static final boolean debugEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.msexfull.debug"));
    /**
     * Used by isLogFile on lower-cased names: one letter, two digits, then five hex digits before
     * the log suffix, e.g. "e000001a.log".
     */
    private static final Pattern shortLogPattern = Pattern.compile("[a-zA-Z][0-9]{2}[0-9a-fA-F]{5}.log");
    /**
     * Same shape as shortLogPattern but with eight hex digits after the two digits.
     */
    private static final Pattern longLogPattern = Pattern.compile("[a-zA-Z][0-9]{2}[0-9a-fA-F]{8}.log");

    // load library only once
    protected static boolean libraryLoaded = false;
    /**
     * Set after the first native listServers call so that listNodes asks for the server list once
     * per manager object; renew keeps it.
     */
    protected boolean serversListed = false;
    /**
     * Maps a node path (a server name, or server name plus separator plus sub path) to the
     * collection of its child Node objects; addNode keeps each collection free of equal nodes.
     */
    protected HashMap nodeMap = new HashMap(128);
    /**
     * Callback sink passed to every native call made through the one-argument wrappers; renew
     * replaces it.
     */
    protected MSExchangeBackupEvent event;

    /**
     * Shared manager returned by getInstance, and by obtainManager for versions that are not VSS
     * types.
     */
    private static MSExchangeBackupManager instance = null;

    /**
     * Version keys with display names, searched by getExchangeDisplayName and getExchangeVersion;
     * the "14" and "DAG" keys are the ones isExchangeVSSType accepts.
     */
    public static PathEntry[] exchangeVersions =
    {
        new PathEntry("6.0", "Microsoft Exchange 2000 Server post-SP3"),
        new PathEntry("6.5", "Microsoft Exchange Server 2003"),
        new PathEntry("8", "Microsoft Exchange Server 2007"),
        new PathEntry("14", "Microsoft Exchange Server 2010"),
        new PathEntry("DAG", "Microsoft Exchange Server Database Availability Group"),
    };

    // volume path, shadow path
    public HashMap volumeMap = new HashMap();

    // native functions.
    public native boolean isExchangeInstalled();
    /**
     * Native backup of databases; it reads its choices from the option callbacks and reports
     * through event.
     */
    public native void backupDatabase(BackupOption option, MSExchangeBackupEvent event);
    public native void backupLog(BackupOption option, MSExchangeBackupEvent event);
    /**
     * Native listing of servers; listNodes calls it before looking anything up in nodeMap.
     */
    public native void listServers(MSExchangeBackupEvent event);
    /**
     * Native listing of one server's tree; listNodes calls it when nodeMap has no entry for that
     * server yet.
     */
    public native void list(String server, MSExchangeBackupEvent event);
    public native void restoreServer(String server, String destServer, MSExchangeBackupEvent event);
    public native void restoreAnnotation(String server, String endpointAnnotation,
                                         String destServer, MSExchangeBackupEvent event);
    public native void restoreStorageGroup(String server, String storageGroup, String tmpLocation,
                                           String destServer, MSExchangeBackupEvent event);
    public native void restoreDatabase(String server, String storageGroup, String database,
                                       String destServer, String location, MSExchangeBackupEvent event);

    public native boolean isExchange2007();
    public native boolean isEsebckli2Loaded();
    /**
     * Native restore from a shadow copy at url, using option for paths and choices.
     */
    public native void restoreByShadow(String url, BackupOption option, MSExchangeBackupEvent event);

    /**
     * Only stores the event; the native library is loaded later by getInstance through
     * loadLibrary.
     */
    public MSExchangeBackupManager(MSExchangeBackupEvent event)
    {
        this.event = event;
    }

    /**
     * Same as renew with an empty version.
     */
    public void renew(MSExchangeBackupEvent event) { renew(event, ""); }

    /**
     * Here the version is ignored and only the event is swapped, so nodeMap and serversListed
     * carry over to the next caller.
     */
    public void renew(MSExchangeBackupEvent backupEvent, String version)
    {
        event = backupEvent;
    }

    public boolean isInstalled()
    {
        return isExchangeInstalled();
    }

    public boolean isDLLLoaded()
    {
        return isEsebckli2Loaded();
    }

    /**
     * Builds the shared manager on the first call; after that it reuses it with the new event, so
     * cached node listings stay.
     */
    protected static MSExchangeBackupManager obtainManager(MSExchangeBackupEvent event)
    {
        if(instance == null)
            instance = new MSExchangeBackupManager(event);
        else
            instance.renew(event);

        return instance;
    }

    /**
     * Picks the manager, then loads the library, then checks the DLL. The library must be loaded
     * first, because isDLLLoaded and isExchange2007 are native calls. For example, on a 32-bit
     * system with version "" where isExchange2007 returns true and the DLL is not loaded, the
     * result is ExchangeFailLoadNativeDll. On a 64-bit system it is ExchangeNotInstalled.
     */
    public static MSExchangeBackupManager getInstance(MSExchangeBackupEvent event, String version)
        throws ExchangeFailLoadNativeDll, ExchangeNotInstalled, UnableToLoadLibrary
    {
        if(debugEnabled)
            System.out.println(LogFormatter.getLogPrefix() + " [MSExchangeBackupManager.getInstance] Version=" + version);

        // Versions starting with "14" or "DAG" go to the 2010 manager, which is stored in the same
        // shared field.
        if(isExchangeVSSType(version))
            instance = MSExchange2010BackupManager.getInstance(event, version);
        else
            instance = obtainManager(event);

        instance.loadLibrary();

        if(!instance.isDLLLoaded())
            if(SystemConfig.is64Bit() || (!instance.isExchange2007() && !isExchangeVSSType(version)))
                throw new ExchangeNotInstalled();
            else
                throw new ExchangeFailLoadNativeDll("");

        return instance;
    }

    /**
     * The manager of a version before Exchange 2010.
     */
    public static MSExchangeBackupManager getInstance(MSExchangeBackupEvent event)
        throws ExchangeFailLoadNativeDll, ExchangeNotInstalled, UnableToLoadLibrary
    {
        // An empty version never passes isExchangeVSSType, so this always takes the obtainManager
        // path.
        return getInstance(event, "");
    }

    /**
     * The manager of Exchange 2010 (version "14") when e2010Mode is set, else of an earlier version.
     */
    public static MSExchangeBackupManager getInstance(MSExchangeBackupEvent event, boolean e2010Mode)
        throws ExchangeFailLoadNativeDll, ExchangeNotInstalled, UnableToLoadLibrary
    {
        // "14" passes isExchangeVSSType and selects the 2010 manager; "" selects the earlier one.
        return getInstance(event, e2010Mode ? "14" : "");
    }

    /**
     * libraryLoaded is static, so the load runs at most once per class, not once per object. On a
     * system that is not Windows nothing is loaded, yet the flag is still set. When loading fails,
     * the flag stays false and the next call tries again.
     */
    protected synchronized void loadLibrary() throws UnableToLoadLibrary
    {
        if(libraryLoaded)
            return;

        // The name is chosen by bitness: "MSExFull64" on 64-bit systems, otherwise "MSExFull32";
        // System.loadLibrary maps it to the platform's file name, such as "MSExFull64.dll".
        String LIBRARY_NAME = SystemConfig.is64Bit() ? "MSExFull64" : "MSExFull32";

        try
        {
            if(SystemConfig.isWindows())
            {
                if(debugEnabled)
                    System.out.println(LogFormatter.getLogPrefix() + " [MSExchangeBackupManager.loadDLL] Loading " + LIBRARY_NAME + ".dll");

                System.loadLibrary(LIBRARY_NAME);
            }
        }
        catch(SecurityException se)
        {
            String msg = se.getMessage();

            if(debugEnabled)
            {
                System.out.println(LogFormatter.getLogPrefix() + " [MSExchangeBackupManager.loadDLL][SecurityException] " + msg);
                se.printStackTrace();
            }

            // A SecurityException is wrapped with its message so that callers only handle
            // UnableToLoadLibrary.
            throw new UnableToLoadLibrary(msg, se);
        }
        catch(UnsatisfiedLinkError ule)
        {
            String msg = ule.getMessage();

            if(debugEnabled)
            {
                System.out.println(LogFormatter.getLogPrefix() + " [MSExchangeBackupManager.loadDLL][SecurityException] " + msg);
                ule.printStackTrace();
            }

            // A missing or unlinkable library is also turned into UnableToLoadLibrary, with the
            // error kept as the cause.
            throw new UnableToLoadLibrary(msg, ule);
        }

        // Reached only when no exception was thrown, so a failed load never sets the flag.
        libraryLoaded = true;

        if(debugEnabled)
            System.out.println(LogFormatter.getLogPrefix() + " [MSExchangeBackupManager.loadDLL] Loaded " + LIBRARY_NAME + ".dll successfully");
    }

    /**
     * This and the next two wrappers pass the event most recently set by the constructor or renew.
     */
    public void backupDatabase(BackupOption option)
    {
        backupDatabase(option, event);
    }

    public void backupLog(BackupOption option)
    {
        backupLog(option, event);
    }

    public void restoreByShadow(String url, BackupOption option)
    {
        restoreByShadow(url, option, event);
    }


    /**
     * Splits at the first separator into server and selection. For example, with "\" as separator,
     * "SRV\SG1\DB1" becomes server "SRV" and path "SG1\DB1". A path without a separator is a bare
     * server name, and null or empty lists the top level under key "".
     */
    public Collection list(String sFullPath)
    {
        if (debugEnabled)
            System.out.println(LogFormatter.getLogPrefix()
                               + " [MSExchangeBackupManager.list]"
                               + " FullPath='"
                               + sFullPath
                               + "'");

        if(sFullPath == null || "".equals(sFullPath))
            return listNodes("", "");

        int iIdx = sFullPath.indexOf(File.separator);

        if(sFullPath.indexOf(File.separator) == -1)
            return listNodes(sFullPath, "");

        return listNodes(sFullPath.substring(0,iIdx), sFullPath.substring(iIdx+1));
    }


    /**
     * Lists servers once, asks the native side for the server's tree when nodeMap has no entry for
     * the server name, and then looks up the children of server plus selection. It returns null
     * when nothing was recorded under that key.
     */
    private Collection listNodes(String sServerName, String sSelectPath)
    {
        if(debugEnabled)
            System.out.println(LogFormatter.getLogPrefix()
                               + " [MSExchangeBackupManager.list]"
                               + " Server='" + sServerName + "'"
                               + " Path='" + sSelectPath + "'");

        if (!serversListed)
        {
            listServers(event);
            serversListed = true;
        }
        // The server's own key marks it as listed; after the first native list call fills it,
        // later calls for the same server read only from nodeMap.
        if (nodeMap.get(sServerName) == null)
        {
            list(sServerName, event);
        }

        String sNodePath = sServerName;

        // The key is built the same way list splits it, so "SRV" and "SG1\DB1" make the key
        // "SRV\SG1\DB1".
        if(sSelectPath != null && !"".equals(sSelectPath))
            sNodePath += File.separator + sSelectPath;

        Collection nodeList = (Collection)nodeMap.get(sNodePath);

        if(nodeList == null)
            return null;

        return nodeList;
    }


    /**
     * Turns a native type code into a type name: 0 is storage group, 1 is public folder database,
     * 2 is database, 3 is endpoint annotation, and 4 or any other code is server.
     */
    public void addBackupNode(String sNodePath, String sNode, int nodeType)
    {
        if(debugEnabled)
            System.out.println(LogFormatter.getLogPrefix()
                                + " [MSExchangeBackupManager.addBackupNode]"
                                + " Parent ='" + sNodePath + "'"
                                + " Name ='" + sNode + "'"
                                + " Type ='" + nodeType + "'");

        String sType;
        switch(nodeType)
        {
            case 0:
                sType = "STORAGE_GROUP_TYPE";
                break;
            case 1:
                sType = "PUBLIC_FOLDER_DATABASE_TYPE";
                break;
            case 2:
                sType = "DATABASE_TYPE";
                break;
            case 3:
                sType = "END_POINT_ANNOTATION_TYPE";
                break;
            case 4:
            default:
                sType = "SERVER_TYPE";
        }

        addNode(sNodePath, new Node(sType, sNode));
    }


    /**
     * Adds node under its parent's path, creating the list on first use. Because of the linear
     * equals scan, a node with the same type and name is not added twice when the same tree is
     * listed again.
     */
    protected void addNode(String sNodePath, Node node)
    {
        Collection nodeList = (Collection)nodeMap.get(sNodePath);

        if (nodeList == null)
        {
            nodeList = new ArrayList(10);
            nodeList.add(node);
            nodeMap.put(sNodePath, nodeList);
        }
        else
        {
            Iterator itr = nodeList.iterator();
            while(itr.hasNext())
            {
                Node a_node = (Node)itr.next();
                if (a_node.equals(node))
                {
                    return;
                }
            }
            nodeList.add(node);
        }
    }

    /**
     * Looks up by PathEntry.findIndex; an unknown version gives "" rather than null.
     */
    public static String getExchangeDisplayName(String sVersion)
    {
        int idx = PathEntry.findIndex(exchangeVersions, sVersion);

        if(idx != -1)
            return exchangeVersions[idx].getDisplayName();
        else
            return "";
    }

    /**
     * Same as getExchangeDisplayName but searches with PathEntry.findVersionIndex and returns the
     * stored version key.
     */
    public static String getExchangeVersion(String sVersion)
    {
        int idx = PathEntry.findVersionIndex(exchangeVersions, sVersion);

        if(idx != -1)
            return exchangeVersions[idx].getVersion();
        else
            return "";
    }

    /**
     * Exact "DAG" and exact "14" use their own managers' rules; every other value, "14.1"
     * included, falls back to the depth rule below.
     */
    public static String getUploadType(String _sVersion, String sNodePath, boolean blnSelected)
    {
        if("DAG".equals(_sVersion))
            return MSExchangePSManager.getUploadType(sNodePath, blnSelected);
        else if("14".equals(_sVersion))
            return MSExchange2010BackupManager.getUploadType(sNodePath, blnSelected);

        return getUploadType(sNodePath, blnSelected);
    }

    /**
     * Returns "" when the path is not selected. Otherwise the path is split on backslashes, and on
     * slashes when that gives one token. The token count sets the type: 1 is server, 2 is endpoint
     * annotation, 3 is storage group and 4 is database. Any other count gives "". For example,
     * "SRV\Anno\SG1\DB1" gives DATABASE_TYPE.
     */
    public static String getUploadType(String sNodePath, boolean blnSelected)
    {
        if(!blnSelected)
            return "";

        if(debugEnabled)
            System.out.println(LogFormatter.getLogPrefix()
                                + " [MSExchangeBackupManager.getNodeType]"
                                + " sNodePath='"+sNodePath+"'");

        String sRet = "";
        String[] sTok;

        sTok = StringSplitter.split(sNodePath, "\\");
        if(sTok.length == 1)
        {
            sTok = StringSplitter.split(sNodePath, "/");
            if(sTok.length == -1)
                return sRet;
        }

        switch(sTok.length)
        {
            case 1:
                sRet = "SERVER_TYPE";
                break;
            case 2:
                sRet = "END_POINT_ANNOTATION_TYPE";
                break;
            case 3:
                sRet = "STORAGE_GROUP_TYPE";
                break;
            case 4:
                    sRet = "DATABASE_TYPE";
                break;
            default:
                sRet = "";
        }

        return sRet;
    }

    /**
     * This manager never restores; every call throws MSExchangeExpt.
     */
    public void restore(String sDestNasName, String sDestPath, RestoreOption ropt)
        throws MSExchangeExpt
    {
        throw new MSExchangeExpt("Restore does not support on Microsoft Exchange Server 2003/2007");
    }

    /**
     * Always throws for this manager, like restore.
     */
    public void ConsistencyCheck(String sServer, String sTmpLocation, String sDestNasName)
        throws MSExchangeExpt
    {
        throw new MSExchangeExpt("ConsistencyCheck does not support on Microsoft Exchange Server 2003/2007");
    }


    /**
     * Drops one leading backslash, so "\SRV\SG1" becomes "SRV\SG1"; sPath must not be null.
     */
    public String getSelectionPath(String sPath)
    {
        if(debugEnabled)
            System.out.println(LogFormatter.getLogPrefix()
                               + " [MSExchange2010BackupManager.getSelectedPath]"
                               + " sPath='"+sPath+"'");

        if(sPath.startsWith("\\"))
            sPath = sPath.substring(1);

        return sPath;
    }
    /**
     * This hook and the shadow-copy hooks that follow do nothing here or return fixed defaults
     * (null list, false).
     */
    public void addShadowCopyPath(String sShadowPath, String sSyntheticPath) {}
    public HashMap getBackupComponentList() { return null; }
    /**
     * Uses a prefix test, so "14.0" and "DAG" both count; null and "" do not.
     */
    public static boolean isExchangeVSSType(String sVersion)
    { return (sVersion != null && !"".equals(sVersion) &&
              (sVersion.startsWith("14") || sVersion.startsWith("DAG"))); }
    public void startShadowCopy(BackupOption bopt) {}
    public void endShadowCopy(boolean backupSuccess) {}
    public void getFileList(String sPath, BackupOption bopt) {}
    public void finishBackupComponent(String sShadowPath, boolean blnFinish) {}
    public void saveComponentXML(String sDestDir) {}
    public void saveWriterXML(String sDestDir) {}
    public boolean isDAGType() { return false; }


    /**
     * Finds a volumeMap key that starts the path and puts the shadow path in its place. For
     * example, key "C:\" with value "S1" turns "C:\Data\a.edb" into "S1" plus separator plus
     * "Data\a.edb". A matching key whose value is empty stops the search and leaves the path
     * unchanged. HashMap order decides which of several matching keys is tried first.
     */
    public String VolumeToShadowPath(String sPath)
    {
        if(sPath == null || "".equals(sPath))
            return sPath;

        Map.Entry mEnt;
        String sKey;
        String sVal;

        for(Iterator itr = volumeMap.entrySet().iterator(); itr.hasNext(); )
        {
            mEnt = (Map.Entry)itr.next();

            sKey = (String)mEnt.getKey();
            // An empty key would be a prefix of every path, so it is skipped.
            if("".equals(sKey))
                continue;

            if(sPath.startsWith(sKey))
            {
                sVal = (String)mEnt.getValue();
                if(sVal == null || "".equals(sVal))
                    break;

                sPath = sPath.substring(sKey.length());
                sPath = sVal + File.separator + sPath;
                break;
            }
        }
        return sPath;
    }

    /**
     * The reverse of VolumeToShadowPath: the shadow prefix and the one character after it are
     * replaced by the volume key. So "S1\Data\a.edb" becomes "C:\Data\a.edb", an exact "S1"
     * becomes "C:\", and a path with no match comes back unchanged.
     */
    public String ShadowPathToVolume(String sShadowPath)
    {
        Map.Entry mEnt;
        String sVal;
        String sKey;
        for(Iterator itr = volumeMap.entrySet().iterator(); itr.hasNext(); )
        {
            mEnt = (Map.Entry)itr.next();

            sVal = (String)mEnt.getValue();
            if(sVal == null)
                continue;

            if(sShadowPath.startsWith(sVal))
            {
                sKey = (String)mEnt.getKey();
                if(sVal.length() < sShadowPath.length())
                    return sKey + (sShadowPath.substring(sVal.length()+1));

                return sKey;
            }
        }

        return sShadowPath;
    }

    /**
     * Default empty list; getActiveDatabase and the other database-list getters further down also
     * return new empty lists.
     */
    public ArrayList getNonActiveDatabase() { return new ArrayList(); }
    /**
     * The text is trimmed and split on dots, and only a first token of exactly "14" counts. So
     * "14.0.639" is true and "8.1" or "140" is false.
     */
    public static boolean isExchange2010(String sVal)
    {
        if(sVal == null || "".equals(sVal))
           return false;

       sVal = sVal.trim();

       final String sSepChars = ".";
       String[] sToks = StringSplitter.split(sVal, sSepChars);

       if(sToks.length > 0 && "14".equals(sToks[0]))
           return true;

       return false;
    }
    public String getRootName() { return "Microsoft Exchange Server"; }
    /**
     * For VSS versions a log directory is any database directory. For earlier versions it is a
     * selected path at storage-group depth, with three tokens.
     */
    public static boolean isLogDir(String sVersion, String sPath, boolean blnSelected)
    {
        if(isExchangeVSSType(sVersion))
            return isDatabaseDir(sVersion, sPath, blnSelected);

        String sType = getUploadType(sPath, blnSelected);

        if(debugEnabled)
            System.out.println("[MSExchangeBSetValidator][isLogDir] "
                               + "Path=" + sPath + " Type =" + sType);

        return "STORAGE_GROUP_TYPE".equals(sType);
    }

    /**
     * For exact "14" an empty path counts as a database directory. Other versions use their
     * manager's type and then isDatabaseType.
     */
    public static boolean isDatabaseDir(String sVersion, String sPath, boolean blnSelected)
    {
        String sType = "";

        if("DAG".equals(sVersion))
            sType = MSExchangePSManager.getUploadType(sPath, blnSelected);
        else if("14".equals(sVersion))
        {
            if("".equals(sPath))
                return true;

            sType = MSExchange2010BackupManager.getUploadType(sPath, blnSelected);
        }
        else
            sType = getUploadType(sPath, blnSelected);

        return isDatabaseType(sType);
    }

    /**
     * Accepts the three database type names; the depth rule in this class yields only
     * DATABASE_TYPE.
     */
    public static boolean isDatabaseType(String sType)
    {
        return "PUBLIC_FOLDER_DATABASE_TYPE".equals(sType) ||
               "MAILBOX_DATABASE_TYPE".equals(sType) ||
               "DATABASE_TYPE".equals(sType);
    }

    /**
     * <p>Return true if the filename represents a log file.</p>
     */
    public static boolean isLogFile(String sName)
    {
        // Lower-cased first, so "E000001A.LOG" matches too; sName must not be null.
        sName = sName.toLowerCase();

        return shortLogPattern.matcher(sName).matches()
            || longLogPattern.matcher(sName).matches();
    }

    /**
     * For exact "DAG" this holds in database directories, for exact "14" only at the root path "",
     * and for any other version never.
     */
    public static boolean isVSSConfigXMLDir(String _sVersion, String sPath, boolean blnSelected)
    {
        if("DAG".equals(_sVersion))
            return isDatabaseDir(_sVersion, sPath, blnSelected);
        else if("14".equals(_sVersion))
            return "".equals(sPath);

        return false;
    }

    public static boolean isEDBFile(String sName)
    { return sName.toLowerCase().endsWith(".edb"); }

    public static boolean isSTMFile(String sName)
    { return sName.toLowerCase().endsWith(".stm"); }

    /**
     * Exact, case-sensitive name test, unlike the suffix tests around it.
     */
    public static boolean isGUIDFile(String sName)
    { return "Guid".equals(sName); }

    public static boolean isCHKFile(String sName)
    { return sName.toLowerCase().endsWith(".chk"); }

    /**
     * A suffix test without a dot, so "e00tmp.log" and "atmp.log" both match.
     */
    public static boolean isTmpLogFile(String sName)
    { return sName.toLowerCase().endsWith("tmp.log"); }

    /**
     * Exact name tests; "Components.xml" in another case does not match, and neither does it in
     * isWriterXMLFile.
     */
    public static boolean isComponentXMLFile(String sName)
    { return "components.xml".equals(sName); }

    public static boolean isWriterXMLFile(String sName)
    { return "writers.xml".equals(sName); }

    public void suspendDatabase(String sName) { }
    public void resumeDatabase(String sName) { }

    public String getComponentServerName(String sName) { return ""; }

    public ArrayList getActiveDatabase() { return new ArrayList(); }
    public ArrayList getActivePublicFolderDatabases() { return new ArrayList(); }
    public ArrayList getNonActivePublicFolderDatabases() { return new ArrayList(); }
    public ArrayList getUnknownStatusDatabase() { return new ArrayList(); }
    public void updateDatabase(String sName, boolean blnActive) { }

    /**
     * Callbacks the native Exchange backup calls while it runs: which components to take, where each
     * backup file goes and whether to stop.
     */
    public static abstract class BackupOption
    {
        public abstract boolean doBackup(String name);

        public abstract boolean doBackup(String storageGroup, String organization, String server, String database);

        public abstract boolean doTruncateLogs();

        public abstract boolean isInterrupted();

        public abstract String getBackupFilePath(String storageGroup, String organization, String server, String database, String filename, String ext);

        public abstract String getBackupFilePath(String storageGroup, String organization, String server, String database);

        public abstract String getGUIDFilePath(String storageGroup);

        public abstract String getBackupFilePath(String storageGroup, String organization);

        public abstract boolean isComponentSelected(String path);

        public abstract String getShadowCopyXMLPath(String dir);

        public abstract String getWorkingDir(String dir);

        public abstract int getBackupType();
    }

    /**
     * A backup component of the Exchange VSS writer: a database node that also keeps the component's
     * logical path, such as "\Microsoft Information Store\First Storage Group".
     */
    public static class ComponentNode extends Node
    {
        /**
         * Not part of equals or hashCode, which come from Node. Two component nodes with the same
         * type and name but different paths are equal, and addNode keeps only the first.
         */
        private String componentPath;

        public ComponentNode(String type, String name, String componentPath)
        {
            super(type, name);
            this.componentPath = componentPath;
        }

        public String getComponentPath()
        {
            return componentPath;
        }
    }

    /**
     * A named node of the Exchange tree, such as a server, storage group or database; its type is one
     * of the *_TYPE names. Two nodes are equal when both type and name are.
     */
    public static class Node
    {
        private String type;
        private String name;

        public Node(String type, String name)
        {
            this.type = type;
            this.name = name;
        }

        public String getType()
        {
            return type;
        }

        public String getName()
        {
            return name;
        }

        public boolean equals(Object o)
        {
            if(!(o instanceof Node))
                return false;
            Node n = (Node)o;
            // String.valueOf makes null fields compare as the text "null", so two nodes with null
            // names are equal without a NullPointerException.
            return String.valueOf(type).equals(String.valueOf(n.type)) && String.valueOf(name).equals(String.valueOf(n.name));
        }

        public int hashCode()
        {
            // Built from the same two strings as equals, so equal nodes always hash alike.
            return String.valueOf(type).hashCode() * 31 + String.valueOf(name).hashCode();
        }

        public String toString()
        {
            // Returns only the name, so lists of nodes print as names without types.
            return name;
        }
    }

    /**
     * Options of an Exchange restore; MSExchangeBackupManager.restore takes one.
     */
    public static abstract class RestoreOption
    {
    }
}
