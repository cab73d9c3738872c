/*
 * Builds a browsable tree of DAGs and databases from native calls made against the local host
 * name, sorts the databases it finds by status, and forwards mount, suspend, update and public
 * folder operations to the same native library. A single shared instance comes from getInstance,
 * and the native methods link only after loadDLL has loaded the library. list(path) answers one
 * tree level at a time, and loadAllDatabase walks it recursively to fill five status lists and the
 * componentServers map. The status getters load lazily, getSelectionPath and the replica helpers
 * read those lists, and reset or renew make the next read reload.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.LogFormatter;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.afc.util.StringSplitter;
import com.ixdaria.vmbackup.SystemConfig;

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class MSExchangePSManager
{
    public static int LEVEL_LOW    = 1;
    public static int LEVEL_MEDIUM = 2;
    public static int LEVEL_HIGH   = 3;

    /**
     * Evaluated once when the class is initialized, so later changes to
     * MSExchangeBackupManager.debugEnabled do not reach it; list() reads debugEnabled directly
     * instead.
     */
    public static final boolean DEBUG = MSExchangeBackupManager.debugEnabled || MAPIConstants.DEBUG;
    /**
     * Shared by all instances and set only after a load attempt that threw nothing, so a failed
     * load is tried again on the next loadDLL call.
     */
    private static boolean dllLoaded = false;
    /**
     * Maps a selection path, with its leading backslash stripped, to the stored database path it
     * matched. reset() clears it, and so does renew() when rootName or version changes.
     */
    private HashMap selectionPathCache = new HashMap();
    /**
     * Maps each database path built by loadAllDatabase, such as "Microsoft Exchange\DAG1\DB1", to
     * that node's getActiveServer() value; getComponentServerName reads it.
     */
    private HashMap componentServers = new HashMap();
    private static MSExchangePSManager instance = null;

    private String server;

    /**
     * Microsoft Exchange server running version
     */
    private String version;
    /**
     * A null list means not yet loaded. The three mailbox lists hold path strings, while the two
     * public folder lists hold PublicFolderDatabaseNode objects whose upload path carries the same
     * kind of string.
     */
    private ArrayList activeDatabases = null;
    private ArrayList activePublicFolderDatabases = null;
    private ArrayList nonActiveDatabases = null;
    private ArrayList unknownStatusDatabases = null;
    private ArrayList nonActivePublicFolderDatabases = null;
    private String rootName;

    /**
     * The Java wrappers below pass a fresh list and return it, so their results are only what the
     * native side adds.
     */
    private native void listDAG(ArrayList list, String server);

    private native void listMailboxDatabases(ArrayList list, String server, String name);

    private native void listPublicFolderDatabases(ArrayList list, String server, String name);

    private native void loadMailbox(MAPIExMessageBackupManager inboxBackupManager, String name, String userName);

    private native void suspendDatabase(String server, String databaseName);

    private native void resumeDatabase(String server, String databaseName);

    private native void updateDatabase(String server, String databaseName, boolean preventOverwrite);

    private native void dismountDatabase(String server, String databaseName);

    private native void mountDatabase(String server, String databaseName);

    private native MAPINodes.MAPIUserNode getUserMailBox(String server, String userName);

    private native void loadPublicFolder(MAPINodes.PublicFolderNode node, String publicFolderName, String server);

    private native void createPublicFolder(String publicfolderName, String server, ArrayList replicaDatabases, int numOfReplic);

    /**
     * @param version
     *            Microsoft Exchange server running version
     */
    private MSExchangePSManager(String rootName, String version)
    {
        reset(); // Clear all old data if any even if this is a new instance.
        // Every native call below is made against this host name, and renew does not change it.
        this.server = SystemConfig.getHostName();
        this.version = version;
        this.rootName = rootName;

        if (DEBUG)
        {
            String msg = LogFormatter.getLogPrefix() + " [MSExchangePSManager.init]" + " Server ='" + server + "'" + " Version =" + version;
            System.out.println(msg);
        }
    }

    /**
     * Gives the children of the root level in list(); each call asks the native side again.
     */
    public ArrayList getDAG()
    {
        ArrayList dagList = new ArrayList();
        listDAG(dagList, server);
        return dagList;
    }

    public ArrayList getMailBoxDatabase(String dagName)
    {
        ArrayList mailBoxList = new ArrayList();
        if (DEBUG)
        {
            System.out.println(LogFormatter.getLogPrefix() + " [MSExchangePSManager][getMailBoxDatabase]" + " DAG =" + dagName + " Current Server =" + server);
        }
        listMailboxDatabases(mailBoxList, server, dagName);
        return mailBoxList;
    }

    public ArrayList getPublicFolderDatabase(String dagName)
    {
        if (DEBUG)
        {
            System.out.println(LogFormatter.getLogPrefix() + " [MSExchangePSManager][getPublicFolderDatabase]" + " DAG = " + dagName + " Current Server ="
                    + server);
        }

        ArrayList publicFolderList = new ArrayList();
        // list() passes an empty name here when the "Public Folder" container is selected.
        listPublicFolderDatabases(publicFolderList, server, dagName);
        return publicFolderList;
    }

    /**
     * The first call creates the shared instance. Later calls only pass rootName and version to
     * renew, which drops cached data only when one of them differs.
     */
    protected static MSExchangePSManager getInstance(String rootName, String version)
    {
        if (instance == null)
        {
            instance = new MSExchangePSManager(rootName, version);
        }
        else
        {
            instance.renew(rootName, version);
        }
        return instance;
    }

    public void loadDLL() throws MSExchangeExpt.UnableToLoadLibrary
    {
        if (dllLoaded)
            return;

        // System.loadLibrary maps this name to MSExchangePS64.dll or MSExchangePS32.dll and
        // searches java.library.path.
        String libName = SystemConfig.IS_64BIT ? "MSExchangePS64" : "MSExchangePS32";

        try
        {
            // On other systems nothing is loaded, yet dllLoaded is still set below.
            if (SystemConfig.IS_WINDOWS)
            {
                if (DEBUG)
                {
                    System.out.println(LogFormatter.getLogPrefix() + " [MSExchangePSManager.loadDLL] " + "Loading " + libName + ".dll");
                }
                System.loadLibrary(libName);
            }
        }
        catch (java.lang.SecurityException e)
        {
            String msg = e.getMessage();
            if (DEBUG)
            {
                System.out.println(LogFormatter.getLogPrefix() + " [MSExchangePSManager.loadDLL][SecurityException] " + msg);
                e.printStackTrace();
            }
            throw new MSExchangeExpt.UnableToLoadLibrary(msg, e);
        }
        catch (java.lang.UnsatisfiedLinkError e)
        {
            String msg = e.getMessage();
            if (DEBUG)
            {
                System.out.println(LogFormatter.getLogPrefix() + " [MSExchangePSManager.loadDLL][SecurityException] " + msg);
                e.printStackTrace();
            }
            throw new MSExchangeExpt.UnableToLoadLibrary(msg, e);
        }
        dllLoaded = true;
        if (DEBUG)
        {
            System.out.println(LogFormatter.getLogPrefix() + " [MSExchangeDAGBackupManager.loadDLL]" + " Loaded " + libName + ".dll successfully");
        }
    }

    public Collection list(String path)
    {
        if (MSExchangeBackupManager.debugEnabled)
        {
            String msg = LogFormatter.getLogPrefix() + " [MSExchangePSManager.list (DAG)]" + " Server='" + server + "' " + " Path='" + path + "'";
            System.out.println(msg);
        }
        // The empty path is the top of the tree: a single ROOT_TYPE node named by getRootName().
        if ("".equals(path))
        {
            ArrayList dag = new ArrayList();
            dag.add(getRootNode());
            return dag;
        }

        // The first segment is the root name and is never checked against getRootName().
        String[] nodes = StringSplitter.split(path, "\\");
        // One segment, for example "Microsoft Exchange", is the root: its children are the DAG
        // nodes plus one fixed "Public Folder" container.
        if (nodes.length == 1)
        { // Root selected
            ArrayList databaseType = getDAG();

            // add public folder
            databaseType.add(new MSExchangeBackupManager.Node("PUBLIC_FOLDER_DIR_TYPE", "Public Folder"));
            return databaseType;
        }
        else if (nodes.length == 2)
        { // DAG or Public Folder selected
            if ("Public Folder".equals(nodes[1]))
            {
                // Public folder selected
                return getPublicFolderDatabase("");
            }
            // DAG selected
            return getMailBoxDatabase(nodes[1]);
        }
        // Three or more segments have no children, which is what ends the recursion in
        // loadAllDatabase.
        return new ArrayList();
    }

    /**
     * Resolves a selected path to the stored database path it ends with. Lists are tried in a
     * fixed order: active mailbox, active public folder, passive mailbox, unknown-status mailbox,
     * then non-active public folder. The first match wins and is cached.
     */
    public String getSelectionPath(String selectedPath)
    {
        // Only one leading backslash is stripped, so "\Microsoft Exchange\DAG1\DB1" and the same
        // path without it share one cache key.
        if (selectedPath.startsWith("\\"))
            selectedPath = selectedPath.substring(1);

        if (DEBUG)
        {
            String msg = LogFormatter.getLogPrefix() + " [MSExchangePSManager.getSelectionPath]" + " FullPath ='" + selectedPath + "'";
            System.out.println(msg);
        }

        if (selectionPathCache.containsKey(selectedPath))
        {
            if (DEBUG)
            {
                String msg = LogFormatter.getLogPrefix() + " [MSExchangePSManager.getSelectionPath]" + " hmComponentUploadDir found return";
                System.out.println(msg);
            }
            // Cached answers are returned even after the status lists change, until reset or renew
            // clears the cache.
            return (String) selectionPathCache.get(selectedPath);
        }

        // The first getter call can trigger a full native load of every list through
        // loadAllDatabase().
        for (Iterator it = getActiveDatabase().iterator(); it.hasNext();)
        {
            String activePath = (String) it.next();
            if (DEBUG)
            {
                String msg = LogFormatter.getLogPrefix() + " [MSExchangePSManager.getSelectionPath]" + " check Path =" + selectedPath
                        + " get From Active path =" + activePath;
                System.out.println(msg);
            }

            // A suffix test: a selection carrying extra leading segments still matches. The value
            // cached and returned is the stored path as loaded, not its normalized form.
            if (selectedPath.endsWith(PathUtil.normalize(activePath)))
            {
                if (DEBUG)
                {
                    String msg = LogFormatter.getLogPrefix() + " [MSExchangePSManager.getSelectionPath]" + " add hmComponentUploadDir Key =" + selectedPath
                            + " Value=" + activePath;
                    System.out.println(msg);
                }
                selectionPathCache.put(selectedPath, activePath);
                return activePath;
            }
        }

        for (Iterator it = getActivePublicFolderDatabase().iterator(); it.hasNext();)
        {
            MSExchangePSManager$PublicFolderDatabaseNode database = (MSExchangePSManager$PublicFolderDatabaseNode) it.next();
            // Public folder entries are nodes, so the comparable path is the upload path that
            // loadAllDatabase set on them.
            String activePath = database.getUploadPath();
            if (DEBUG)
            {
                String msg = LogFormatter.getLogPrefix() + " [MSExchangePSManager.getSelectionPath]" + " check Path =" + selectedPath
                        + " get From Active PublicFolder path =" + activePath;
                System.out.println(msg);
            }

            if (selectedPath.endsWith(PathUtil.normalize(activePath)))
            {
                if (DEBUG)
                {
                    String msg = LogFormatter.getLogPrefix() + " [MSExchangePSManager.getSelectionPath]" + " add hmComponentUploadDir Key =" + selectedPath
                            + " Value=" + activePath;
                    System.out.println(msg);
                }
                selectionPathCache.put(selectedPath, activePath);
                return activePath;
            }
        }

        for (Iterator it = getNonActiveDatabase().iterator(); it.hasNext();)
        {
            String activePath = (String) it.next();
            if (DEBUG)
            {
                String msg = LogFormatter.getLogPrefix() + " [MSExchangePSManager.getSelectionPath]" + " check Path =" + selectedPath
                        + " get From Non-Active path =" + activePath;
                System.out.println(msg);
            }

            if (selectedPath.endsWith(PathUtil.normalize(activePath)))
            {
                if (DEBUG)
                {
                    String msg = LogFormatter.getLogPrefix() + " [MSExchangePSManager.getSelectionPath]" + " add hmComponentUploadDir Key =" + selectedPath
                            + " Value=" + activePath;
                    System.out.println(msg);
                }
                selectionPathCache.put(selectedPath, activePath);
                return activePath;
            }
        }

        for (Iterator it = getUnknownStatusDatabase().iterator(); it.hasNext();)
        {
            String activePath = (String) it.next();
            if (DEBUG)
            {
                String msg = LogFormatter.getLogPrefix() + " [MSExchangePSManager.getSelectionPath]" + " check Path =" + selectedPath
                        + " get From Non-Active path =" + activePath;
                System.out.println(msg);
            }

            if (selectedPath.endsWith(PathUtil.normalize(activePath)))
            {
                if (DEBUG)
                {
                    String msg = LogFormatter.getLogPrefix() + " [MSExchangePSManager.getSelectionPath]" + " add hmComponentUploadDir Key =" + selectedPath
                            + " Value=" + activePath;
                    System.out.println(msg);
                }
                selectionPathCache.put(selectedPath, activePath);
                return activePath;
            }
        }

        for (Iterator it = getNonActivePublicFolderDatabases().iterator(); it.hasNext();)
        {
            MSExchangePSManager$PublicFolderDatabaseNode database = (MSExchangePSManager$PublicFolderDatabaseNode) it.next();
            String activePath = database.getUploadPath();
            if (DEBUG)
            {
                String msg = LogFormatter.getLogPrefix() + " [MSExchangePSManager.getSelectionPath]" + " check Path =" + selectedPath
                        + " get From Active PublicFolder path =" + activePath;
                System.out.println(msg);
            }

            if (selectedPath.endsWith(PathUtil.normalize(activePath)))
            {
                if (DEBUG)
                {
                    String msg = LogFormatter.getLogPrefix() + " [MSExchangePSManager.getSelectionPath]" + " add hmComponentUploadDir Key =" + selectedPath
                            + " Value=" + activePath;
                    System.out.println(msg);
                }
                selectionPathCache.put(selectedPath, activePath);
                return activePath;
            }
        }
        // Nothing matched: the stripped input comes back unchanged and is not cached, so the next
        // call searches all lists again.
        return selectedPath; // Can not found all active path
    }

    /**
     * Classifies a path by its segment count. With checktable false the result is always the empty
     * string.
     */
    public static String getUploadType(String path, boolean checktable)
    {
        if (!checktable)
            return "";

        String[] array = StringSplitter.split(path, "\\");
        String type = "";
        if (DEBUG)
        {
            String msg = LogFormatter.getLogPrefix() + " [MSExchangePSManager.getUploadType][start]" + " UploadPath =" + path + " array size =" + array.length;
            System.out.println(msg);
        }
        // A path with no backslash is split again on "/". For example, "Microsoft Exchange/Public
        // Folder/PF1" gives three segments and PUBLIC_FOLDER_DATABASE_TYPE.
        if (array.length == 1)
        {
            array = StringSplitter.split(path, "/");
            if (array.length == -1)
            {
                return "";
            }
        }
        // Counts other than one to three leave type as the empty string.
        switch (array.length)
        {
            case 1:
                type = "ROOT_TYPE";
                break;
            case 2:
                // check if it is public folder
                if ("Public Folder".equals(array[1]))
                {
                    type = "PUBLIC_FOLDER_DIR_TYPE";
                }
                else
                {
                    type = "DAG_TYPE";
                }
                break;
            case 3:
                // check database is it public folder or mail box.
                if ("Public Folder".equals(array[1]))
                {
                    type = "PUBLIC_FOLDER_DATABASE_TYPE";
                }
                else
                {
                    type = "MAILBOX_DATABASE_TYPE";
                }
                break;
        }

        if (DEBUG)
        {
            String msg = LogFormatter.getLogPrefix() + " [MSExchangePSManager.getUploadType][end]" + " Type =" + type;
            System.out.println(msg);
        }
        return type;
    }

    /**
     * Clears each list before dropping it, so a list a caller got earlier from a getter is emptied
     * too. Nulling them makes the next getter reload everything.
     */
    public void reset()
    {
        if (activeDatabases != null)
        {
            activeDatabases.clear();
            activeDatabases = null;
        }

        if (activePublicFolderDatabases != null)
        {
            activePublicFolderDatabases.clear();
            activePublicFolderDatabases = null;
        }

        if (nonActiveDatabases != null)
        {
            nonActiveDatabases.clear();
            nonActiveDatabases = null;
        }

        if (unknownStatusDatabases != null)
        {
            unknownStatusDatabases.clear();
            unknownStatusDatabases = null;
        }

        if (nonActivePublicFolderDatabases != null)
        {
            nonActivePublicFolderDatabases.clear();
            nonActivePublicFolderDatabases = null;
        }

        selectionPathCache.clear();
        componentServers.clear();
    }

    /**
     * Return true if the connected server is DAG type
     */
    public boolean isDAGType()
    {
        return isDAGType(version);
    }

    /**
     * Only the exact, case-sensitive string "DAG" counts; null or empty returns false before any
     * logging.
     */
    public static boolean isDAGType(String serverVersion)
    {
        if (serverVersion == null || "".equals(serverVersion))
            return false;
        if (DEBUG)
        {
            String msg = LogFormatter.getLogPrefix() + " [MSExchangePSManager.isDAGType]" + " Require version =" + "DAG"
                    + " Version =" + serverVersion;
            System.out.println(msg);
        }
        return "DAG".equals(serverVersion);
    }

    public ArrayList getNonActiveDatabase()
    {
        // Any null list calls loadAllDatabase(), which replaces all five lists. After a load, even
        // empty lists are non-null and are not loaded again until reset or renew.
        if (nonActiveDatabases == null)
            loadAllDatabase();

        return nonActiveDatabases;
    }

    public ArrayList getActiveDatabase()
    {
        if (activeDatabases == null)
            loadAllDatabase();

        return activeDatabases;
    }

    public ArrayList getActivePublicFolderDatabase()
    {
        if (activePublicFolderDatabases == null)
            loadAllDatabase();

        return activePublicFolderDatabases;
    }

    public ArrayList getUnknownStatusDatabase()
    {
        if (unknownStatusDatabases == null)
            loadAllDatabase();

        return unknownStatusDatabases;
    }

    public ArrayList getNonActivePublicFolderDatabases()
    {
        if (nonActivePublicFolderDatabases == null)
            loadAllDatabase();

        return nonActivePublicFolderDatabases;
    }

    /**
     * All five lists are replaced before the walk. componentServers is not cleared here, so
     * entries from an earlier load are only overwritten by path.
     */
    public void loadAllDatabase()
    {
        activeDatabases = new ArrayList();
        activePublicFolderDatabases = new ArrayList();
        nonActiveDatabases = new ArrayList();
        unknownStatusDatabases = new ArrayList();
        nonActivePublicFolderDatabases = new ArrayList();
        loadAllDatabase("");
    }

    /**
     * Recurses through list(): container nodes descend one level, and database nodes are filed by
     * status under the path built so far.
     */
    public void loadAllDatabase(String path)
    {
        if (DEBUG)
        {
            String msg = LogFormatter.getLogPrefix() + " [MSExchangePSManager.loadAllDatabase]" + " List Path = " + path;
            System.out.println(msg);
        }

        for (Iterator it = list(path).iterator(); it.hasNext();)
        {
            MSExchangeBackupManager.Node node = (MSExchangeBackupManager.Node) it.next();
            if ("MAILBOX_DATABASE_TYPE".equals(node.getType())
                    || "PUBLIC_FOLDER_DATABASE_TYPE".equals(node.getType()))
            {
                // The cast relies on every database-type node coming back as a
                // MSExchangePSManager$MailboxDatabaseNode, which the public folder node type
                // extends.
                MSExchangePSManager$MailboxDatabaseNode mbNode = (MSExchangePSManager$MailboxDatabaseNode) node;
                // For example, path "Microsoft Exchange\DAG1" and a node named "DB1" give
                // "Microsoft Exchange\DAG1\DB1".
                String servrpath = path + "\\" + mbNode.getName();
                if (mbNode.isActive())
                {
                    if (DEBUG)
                    {
                        String msg = LogFormatter.getLogPrefix() + " [MSExchangePSManager.loadAllDatabase]" + servrpath + " is Active";
                        System.out.println(msg);
                    }

                    // Mailbox databases are stored as plain paths, while public folder databases
                    // keep the node with the path set as its upload path.
                    if ("MAILBOX_DATABASE_TYPE".equals(node.getType()))
                    {
                        activeDatabases.add(servrpath);
                    }
                    else
                    {
                        mbNode.setUploadPath(servrpath);
                        activePublicFolderDatabases.add((MSExchangePSManager$PublicFolderDatabaseNode) mbNode);
                    }
                }
                else if (mbNode.isPassive())
                {
                    if (DEBUG)
                    {
                        String msg = LogFormatter.getLogPrefix() + " [MSExchangePSManager.loadAllDatabase]" + servrpath + " is Passive";
                        System.out.println(msg);
                    }

                    if ("MAILBOX_DATABASE_TYPE".equals(node.getType()))
                    {
                        nonActiveDatabases.add(servrpath);
                    }
                    else
                    {
                        mbNode.setUploadPath(servrpath);
                        nonActivePublicFolderDatabases.add((MSExchangePSManager$PublicFolderDatabaseNode) mbNode);
                    }
                }
                else
                {
                    if (DEBUG)
                    {
                        String msg = LogFormatter.getLogPrefix() + " [MSExchangePSManager.loadAllDatabase]" + servrpath + " is Unknown";
                        System.out.println(msg);
                    }

                    // Only mailbox databases have an unknown-status list; a public folder database
                    // of unknown status goes into the non-active public folder list.
                    if ("MAILBOX_DATABASE_TYPE".equals(node.getType()))
                    {
                        unknownStatusDatabases.add(servrpath);
                    }
                    else
                    {
                        mbNode.setUploadPath(servrpath);
                        nonActivePublicFolderDatabases.add((MSExchangePSManager$PublicFolderDatabaseNode) mbNode);
                    }
                }
                if (DEBUG)
                {
                    String msg = LogFormatter.getLogPrefix() + " [MSExchangePSManager.loadAllDatabase]" + " List Path = " + path
                            + " Database upload path= " + servrpath;
                    System.out.println(msg);
                }

                // Every database, whatever its status, gets an entry here.
                componentServers.put(servrpath, mbNode.getActiveServer());
            }
            else
            { // Container node, list its children
                // At the top the root name is used alone, so stored paths start with the root name
                // and carry no leading backslash.
                loadAllDatabase(("".equals(path) ? node.getName() : path + "\\" + node.getName()));
            }
        }
    }

    public static void main(String[] args)
    {
        try
        {
            // The root name is passed as "Microsoft Exchange Server", while the tree's root node
            // is named by getRootName() from the version.
            MSExchangePSManager backupMgr = MSExchangePSManager.getInstance("Microsoft Exchange Server", "DAG");

            for (Iterator itDAG = backupMgr.list("").iterator(); itDAG.hasNext();)
            {
                MSExchangePSManager$DAGNode dagNode = (MSExchangePSManager$DAGNode) itDAG.next();
                System.out.println("DAG Name= " + dagNode.getName());

                for (Iterator itDB = backupMgr.list(dagNode.getName()).iterator(); itDB.hasNext();)
                {
                    MSExchangePSManager$MailboxDatabaseNode dataBaseNode = (MSExchangePSManager$MailboxDatabaseNode) itDB.next();
                    System.out.println("Database Name= " + dataBaseNode.getName());
                }

            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    public ArrayList listDAG()
    {
        ArrayList dagList = new ArrayList();
        listDAG(dagList, server);
        return dagList;
    }

    public ArrayList listMailboxDatabases(String name)
    {
        ArrayList mailboxDatabaseList = new ArrayList();
        listMailboxDatabases(mailboxDatabaseList, server, name);
        return mailboxDatabaseList;
    }

    /**
     * The name depends only on the version, not on the rootName field: "DAG" gives "Microsoft
     * Exchange", anything else gives "Microsoft Exchange Server".
     */
    public String getRootName()
    {
        if (isDAGType())
            return "Microsoft Exchange";
        return "Microsoft Exchange Server";
    }

    /**
     * The comparison is case-sensitive. The status lists are dropped, and selectionPathCache and
     * componentServers are cleared.
     */
    public void renew(String rootName, String version)
    {
        // Unlike reset, the lists are only dropped and not cleared, so lists handed out earlier
        // keep their old contents.
        if (!this.rootName.equals(rootName) || !this.version.equals(version))
        {
            this.rootName = rootName;
            this.version = version;
            activeDatabases = null;
            activePublicFolderDatabases = null;
            nonActiveDatabases = null;
            unknownStatusDatabases = null;
            nonActivePublicFolderDatabases = null;
            selectionPathCache.clear();
            componentServers.clear();
        }
    }

    /**
     * Loads on first use when the map is empty, and loads again on every call if no database was
     * found. The key must match a stored path exactly, with no leading backslash; an unknown path
     * returns null.
     */
    public String getComponentServerName(String selectionPath)
    {
        if (componentServers.isEmpty())
            loadAllDatabase();
        return (String) componentServers.get(selectionPath);

    }

    public void loadMailbox(MAPIExMessageBackupManager inboxBackupManager, String userName)
    {
        loadMailbox(inboxBackupManager, server, userName);
    }

    public MAPINodes.MAPIUserNode getUserMailBox(String name)
    {
        return getUserMailBox(server, name);
    }

    public MSExchangeBackupManager.Node getRootNode()
    {
        return new MSExchangeBackupManager.Node("ROOT_TYPE", getRootName());
    }

    public void suspendDatabase(String databasePath)
    {
        suspendDatabase(server, databasePath);
    }

    public void resumeDatabase(String databasePath)
    {
        resumeDatabase(server, databasePath);
    }

    /**
     * The event is fired before the native call, so listeners hear of an update even if the native
     * call then fails; event must not be null.
     */
    public void updateDatabase(String databasePath, boolean preventOverwrite, MSExchangeBackupEvent event)
    {
        event.fireUpdateDatabaseEvent(databasePath);
        updateDatabase(server, databasePath, preventOverwrite);
    }

    public void dismountDatabase(String databasePath)
    {
        dismountDatabase(server, databasePath);
    }

    public void mountDatabase(String databasePath)
    {
        mountDatabase(server, databasePath);
    }

    public boolean isMailBoxDatabaseActive(String selectedRestorePath)
    {
        // Only mailbox paths are in the active list, so a resolved public folder database path
        // always gives false here.
        selectedRestorePath = getSelectionPath(selectedRestorePath);
        return getActiveDatabase().contains(selectedRestorePath);
    }

    public void loadPublicFolder(MAPINodes.PublicFolderNode rootPublicFolder)
    {
        // The node's display name is passed on as the public folder name.
        loadPublicFolder(rootPublicFolder, rootPublicFolder.getDisplayName(), server);
    }

    public boolean isPublicFolderDatabaseActive(String ownerDatabase)
    {
        for (Iterator it = getActivePublicFolderDatabase().iterator(); it.hasNext();)
        {
            MSExchangePSManager$PublicFolderDatabaseNode node = (MSExchangePSManager$PublicFolderDatabaseNode) it.next();
            // Names are compared exactly, with case, against getName() of each active public
            // folder database node.
            if (node.getName().equals(ownerDatabase))
                return true;
        }
        return false;
    }

    public boolean isPublicFolderDatabaseNotActive(String ownerDatabase)
    {
        for (Iterator it = getNonActivePublicFolderDatabases().iterator(); it.hasNext();)
        {
            MSExchangePSManager$PublicFolderDatabaseNode node = (MSExchangePSManager$PublicFolderDatabaseNode) it.next();
            if (node.getName().equals(ownerDatabase))
                return true;
        }
        return false;
    }

    @SneakyThrows
    public void createPublicFolder(MAPINodes.PublicFolderNode publicFolderNode)
    {
        String serverName = publicFolderNode.getServerName();
        // Runs only when the node's server name equals the local host name exactly; any other
        // value throws with the node's owner database.
        if (server.equals(serverName))
        {
            ArrayList availableList = new ArrayList();
            for (Iterator it = publicFolderNode.getReplicaDatabase().iterator(); it.hasNext();)
            {
                String ownerDatabase = (String) it.next();

                // Keeps only replica names found in either public folder list. If none are found,
                // an empty list and a count of 0 are passed to the native call.
                if (isPublicFolderDatabaseAvailable(ownerDatabase))
                {
                    availableList.add(ownerDatabase);
                }
            }
            createPublicFolder(publicFolderNode.getDisplayName(), server, availableList, availableList.size());
        }
        else
        {
            throw new MSExMessageExpt.PublicFolderNotActiveExpt(publicFolderNode.getOwnerDatabase());
        }
    }

    /**
     * Finds each known public folder database name inside the replica string as a whole
     * space-separated name and removes its first such occurrence. For example, "PF1 PF2" with
     * active PF2 adds PF2 and leaves
     * "PF1" for the non-active pass.
     */
    public void loadReplicaDatabases(MAPINodes.PublicFolderNode node)
    {
        String replicaDatabasesString = node.getReplicaDatabasesString();
        for (Iterator it = getActivePublicFolderDatabase().iterator(); it.hasNext();)
        {
            // Stops early once every name in the string has been consumed by a match.
            if ("".equals(replicaDatabasesString))
                break;

            MSExchangePSManager$PublicFolderDatabaseNode replicaDatabaseNode = (MSExchangePSManager$PublicFolderDatabaseNode) it.next();
            String replicaDatabase = replicaDatabaseNode.getName();
            int replicaPos = indexOfReplicaName(replicaDatabasesString, replicaDatabase);
            if (replicaPos >= 0)
            {
                node.addReplicaDatabase(replicaDatabase);
                // For "PF1 PF2" with PF2 at index 4, the parts are "PF1 " and "", which trim to
                // "PF1". A name removed from the middle leaves a double space, which
                // indexOfReplicaName still handles.
                String firstPart = replicaDatabasesString.substring(0, replicaPos);
                String secondPart = replicaDatabasesString.substring(replicaPos + replicaDatabase.length());
                replicaDatabasesString = (firstPart + secondPart).trim();
            }
        }

        // Names not matched by an active database are tried against the non-active ones. A
        // duplicate entry such as "PF1 PF1" is added once and one "PF1" stays unconsumed.
        for (Iterator it = getNonActivePublicFolderDatabases().iterator(); it.hasNext();)
        {
            if ("".equals(replicaDatabasesString))
                break;

            MSExchangePSManager$PublicFolderDatabaseNode replicaDatabaseNode = (MSExchangePSManager$PublicFolderDatabaseNode) it.next();
            String replicaDatabase = replicaDatabaseNode.getName();
            int replicaPos = indexOfReplicaName(replicaDatabasesString, replicaDatabase);
            if (replicaPos >= 0)
            {
                node.addReplicaDatabase(replicaDatabase);
                String firstPart = replicaDatabasesString.substring(0, replicaPos);
                String secondPart = replicaDatabasesString.substring(replicaPos + replicaDatabase.length());
                replicaDatabasesString = (firstPart + secondPart).trim();
            }
        }
    }

    /**
     * Returns the index of name in names only where it stands as a whole space-separated name,
     * or -1.
     */
    private static int indexOfReplicaName(String names, String name)
    {
        // Padding both sides with spaces keeps a name from matching inside a longer one: " PF10
        // PF2 " does not contain " PF1 ", so the result is -1. A match's index equals the name's
        // position in the unpadded string.
        return (" " + names + " ").indexOf(" " + name + " ");
    }

    /**
     * Unknown-status public folder databases sit in the non-active list, so they count as
     * available too.
     */
    public boolean isPublicFolderDatabaseAvailable(String replicaDatabase)
    {
        if (isPublicFolderDatabaseActive(replicaDatabase))
        {
            return true;
        }
        return isPublicFolderDatabaseNotActive(replicaDatabase);
    }

    /**
     * Active databases are searched first, so a name present in both lists returns the active
     * node; no match returns null.
     */
    public MSExchangePSManager$PublicFolderDatabaseNode getPublicFolderDatabaseNode(String database)
    {
        for (Iterator it = getActivePublicFolderDatabase().iterator(); it.hasNext();)
        {
            MSExchangePSManager$PublicFolderDatabaseNode node = (MSExchangePSManager$PublicFolderDatabaseNode) it.next();
            if (node.getName().equals(database))
                return node;
        }

        for (Iterator it = getNonActivePublicFolderDatabases().iterator(); it.hasNext();)
        {
            MSExchangePSManager$PublicFolderDatabaseNode node = (MSExchangePSManager$PublicFolderDatabaseNode) it.next();
            if (node.getName().equals(database))
                return node;
        }
        return null;
    }

}
