/*
 * Builds a backup index of local files by scanning the roots of a backup set and writing directory
 * and file entries into one shared SftIndexFile. Each LocalFileTree node is a path used as a key,
 * and its child entries are stored under that key. Nodes are therefore light handles over the same
 * store. buildTree collects and sorts the roots. It links each root to its chain of ancestor
 * directories below a ROOT node, then calls scanLocalEntry. scanLocalEntry recurses through
 * folders, applies filters, selection and symbolic-link rules, and removes folders that end up
 * contributing nothing. Platform flags read once at class load decide shadow-copy use, fork naming
 * and which native helper exists.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.SftIndexFile;
import com.ixdaria.obc.ListenerList;
import com.ixdaria.obc.FilterRule;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.afc.util.nix.NixUtil;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.bset.file.ShadowExpt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class LocalFileTree implements BackupNode
{
    private static final boolean shadowEnabled = PlatformFlags.shadowCopySupported;
    /**
     * When true, volume roots and remote roots are read without the native metadata flag in
     * buildTree.
     */
    private static final boolean skipUnsupported = PlatformFlags.skipUnsupported;

    protected static final Comparator comparator = new FileListComparator();

    /**
     * The version strings are compared as text, so "10.9" and "11.0" pass the first test. "10.10"
     * sorts below "10.2" and is caught by the pattern instead. "10.1.5" fails both tests, because
     * a dot, not a digit, follows "10.1".
     */
    protected static boolean macOsNewer = PlatformFlags.isMac && (System.getProperty("os.version").compareTo("10.2") >= 0 || System.getProperty("os.version").matches("10\\.1\\d.*"));

    private static ObcRes messages = ObcConfig.getRes();
    protected static WindowsUtil windowsUtil = null;
    protected static NixUtil nixUtil = null;
    protected static MacUtil macUtil = null;
    
    protected static boolean isPlainUnix = !PlatformFlags.isMac && !PlatformFlags.isWindows && !PlatformFlags.nixDisabled;

    /**
     * At most one of the three helpers is created. Windows gets windowsUtil only when its flag
     * allows it; Mac versions that pass macOsNewer get macUtil; other platforms get the shared
     * nixUtil unless it is disabled.
     */
    static
    {
        if (PlatformFlags.isWindows)
        {
            if (PlatformFlags.windowsUtilEnabled) windowsUtil = new WindowsUtil();
        }
        else
        {
            if (macOsNewer)
            {
                macUtil = new MacUtil();
            }
            else if (!PlatformFlags.nixDisabled)
            { 
                nixUtil = NixUtil.getInstance();
            }
        }
    }

    protected int gcCounter = 0; // when too many files, time for garbage collection and running finalizer
    /**
     * Also drives the progress report in scanLocalEntry, which fires when this count is a multiple
     * of 64; it is never reset.
     */
    private int logCounter = 0; // number of files processed;

    protected BackupSetEvent event;

    /**
     * buildTree resets this to false. It is checked before each root, each directory child and
     * each added file, so setting it stops the scan at the next check.
     */
    protected boolean cancelled = false;
    /**
     * Shared with every node this tree creates. It is null after closeStore.
     */
    protected SftIndexFile store;
    /**
     * The key under which this node's child entries are stored.
     */
    private String rootPath;
    private String attribute;
    private long modifiedTime;
    private String forkName;
    private long checksum;

    /**
     * Registered on the event only for the duration of buildTree.
     */
    protected LogEventListener logListener = new DirtyFlagListener(this);
    protected ListenerList listeners = new ListenerList();
    public ProgressListener fileListener = new TreeProgressListener(this);

    /**
     * Set by buildTree and read by package code through getSelection.
     */
    private BackupSet selection; 

    /**
     * The shorter constructors fill in modified time 0, an empty attribute and checksum 0.
     */
    public LocalFileTree(SftIndexFile store, BackupSetEvent evt)
    {
        this(store, "", evt);
    }

    public LocalFileTree(SftIndexFile store, String name, BackupSetEvent evt)
    {
        this(store, name, 0L, evt);
    }

    public LocalFileTree(SftIndexFile store, String name, long modifiedTime, BackupSetEvent evt)
    {
        this(store, name, modifiedTime, "", 0L, evt);
    }

    public LocalFileTree(SftIndexFile store, String name, long modifiedTime, String attribute, long checksum,
        BackupSetEvent evt)
    {
        this.store = store;
        this.rootPath = name;
        this.modifiedTime = modifiedTime;
        this.attribute = attribute;
        this.event = evt;

        // Newer Mac systems use one fixed fork name. Elsewhere, the fork name is the index of the
        // matching root as text, or empty when that index is 0.
        if (macOsNewer)
        {
            forkName = "MAC_FORK_FILE";
        }
        else
        {
            int index = PathUtil.indexOfRoot(matchRoot(name));
            if (0 != index)
            {
                forkName = Integer.toString(index);
            }
            else
            {
                forkName = "";                            
            }
        }
        this.checksum = checksum;
    }

    /**
     * Opens or creates the store named LocalTree in the backup set directory, with FileItem as its
     * record type.
     */
    public static SftIndexFile createRootTree(File backupSetDir) throws IOException
    {
      return new SftIndexFile(backupSetDir, "LocalTree", new FileItem(), 15);
    }
    
    public final SftIndexFile getStore()
    {
        return store;
    }

    public final String getPath()
    {
        return rootPath;
    }

    /**
     * Stored under this node's path, so every file of a directory shares the directory's key.
     */
    public final void addFile(FileEntry3 e)
        throws IOException
    {

        store.putEntry(rootPath, e);

        if (Log.debugEnabled) Log.debugMethod("FileTreeLocal", "add file", e.getLogString());
    }

    /**
     * Records the given node as a directory entry under this node's key. Its modified time is kept
     * as decimal text, and only attribute, fork name and checksum are copied; the other fields are
     * zero or empty.
     */
    public final void addDir(BackupNode parent) throws IOException
    {
      FileItem item = new FileItem(parent.getPath(), 
          (short) 0, 
          false, 
          true, 
          0L, 
          Long.toString(parent.getModifiedTime()), 
          0L,
          0L,
          0L,
          0L,
          0L,
          "",
          "",
          "",
          "",
          "",
          "",
          parent.getAttribute(), 
          parent.getForkName(), 
          parent.getChecksum(), 
          "",
          "",
          false);
      
      store.putEntry(rootPath, item);

      if (Log.debugEnabled) Log.debugMethod("FileTreeLocal", "add dir", item.getLogString());
    }

    /** Find out if a node exists under this node...*/
    private final BackupNode findSubDir(String path) throws IOException
    {
        Collection list = store.findByKey(rootPath);

        for (Iterator i = list.iterator(); i.hasNext();)
        {
            FileItem entry = (FileItem)i.next();
            if (entry.getLogString().equals(path) && entry.isCompressed()) return new LocalFileTree(store, path, entry.getSize(), event);
        }
        return null;
    }

    public final Collection getEntries()
        throws IOException
    {
        return store.findByKey(rootPath);
    }

    /**
     * Rebuilds the same record addDir would write for the node, so that equals can find it. Only
     * the first equal record is removed.
     */
    public final void removeDir(BackupNode node)
        throws IOException
    {
      FileItem item = new FileItem(node.getPath(), 
          (short) 0, 
          false, 
          true, 
          0L, 
          Long.toString(node.getModifiedTime()), 
          0L,
          0L,
          0L,
          0L,
          0L,
          "",
          "",
          "",
          "",
          "",
          "",
          node.getAttribute(), 
          node.getForkName(), 
          node.getChecksum(), 
          "",
          "",
          false);

        Collection list = store.findByKey(rootPath);
        try
        {
            for (Iterator i = list.iterator(); i.hasNext();)
            {
                FileItem record = (FileItem)i.next();
                if (record.equals(item))
                {
                    store.removeEntry(record);
                    return;
                }
            }
        }
        finally
        {
            // Clears the looked-up collection even when removal fails.
            list.clear();
        }
    }

    public final void close()
        throws IOException
    {
        closeStore();
    }

    public final synchronized void flush()
        throws IOException
    {
        store.flush();
    }

    public final synchronized void closeStore()
        throws IOException
    {
        // A second call returns at once. Anything else that uses the store must not be called
        // after this.
        if (store == null) return;
        store.close();
        store = null;
    }

    /**
     * Runs one full scan into the store and returns the ROOT node that the top-level directories
     * hang from. Entries are committed once, after all roots are processed.
     */
    public final LocalFileTree buildTree(ObcConfig profile, BackupSet set, ShadowCopy copy)
        throws ShadowExpt, IOException
    {
        selection = set;
        boolean usesShadowCopy = set.usesShadowCopy();

        // Cleared so a tree that was cancelled before can be rebuilt.
        cancelled = false;
        event.addListener(logListener);
        listeners.addListener(fileListener);

        try
        {
            // Windows backup privilege is requested only when the profile is not enabled and the
            // Windows helper exists.
            if (!profile.isProfileEnabled() && windowsUtil != null) windowsUtil.enableBackupPrivilege();

            // A pure key node for the top of the index; no entry is written for it.
            LocalFileTree root = new LocalFileTree(store, "ROOT", 0L, event);

            List roots = collectRoots(set);

            // Sorting processes parents before their children and makes the order repeatable.
            Collections.sort(roots);

            // Build tree for each path
            for (int i = 0; (i < roots.size()) && !cancelled; i++)
            {
                String rootPath = (String)roots.get(i);
                if (Log.debugEnabled) Log.debugMethod("FileTreeLocal", "Roots", rootPath);

                File localRoot = new File(rootPath);
                File shadowRoot;

                if (usesShadowCopy && shadowEnabled)
                {
                    // Shadow paths are used only when the set asks for them and the platform
                    // supports them; otherwise the root is read directly.
                    String shadowDirPath = copy.VolumeToShadowPath(rootPath);

                    // For a drive root such as "C:\", a backslash is appended as a child so the
                    // File names the root of the shadow volume.
                    if (rootPath.endsWith(":\\")) shadowRoot = new File(shadowDirPath, "\\");
                    else shadowRoot = new File(shadowDirPath);

                    if (!FileUtil.exists(shadowRoot))
                    {
                        String message = null;
                        String displayPath = rootPath;

                        // The warning shows "original -> shadow" only when the original still
                        // exists and the paths differ, to show that the snapshot is what is
                        // missing.
                        if (FileUtil.exists(localRoot))
                        {
                            if (!rootPath.equals(shadowRoot.getPath()))
                            {
                                displayPath = new StringBuffer().append(rootPath).append(" -> ").append(
                                    shadowRoot.getPath()).toString();
                            }
                        }

                        message = messages.getMessageWithArg("BS_FILE_DOES_NOT_EXIST", displayPath);

                        event.fireLogWarnEvent(message);
                        event.fireLogServerWarnEvent(message);

                        continue;
                    }
                }
                else
                {
                    shadowRoot = new File(rootPath);
                    if (!FileUtil.exists(shadowRoot))
                    {
                        String message = messages.getMessageWithArg("BS_FILE_DOES_NOT_EXIST", shadowRoot.getPath());

                        event.fireLogWarnEvent(message);
                        event.fireLogServerWarnEvent(message);

                        continue;
                    }
                }

                // Native metadata is read unless the set disables it, or unless skipping is on and
                // the root is a volume root or a remote root.
                boolean getNix = true;
                if (!set.isEnabledFlag()) getNix = false;
                else if (skipUnsupported &&
                    (isVolumeRoot(copy.ShadowPathToVolume(shadowRoot.getAbsolutePath())) || isRemoteRoot(shadowRoot
                        .getAbsolutePath()))) getNix = false;

                LocalFile localRootFile;
                // Drive roots get a fixed directory record with zero times and an empty attribute
                // instead of a metadata read.
                if (rootPath.endsWith(":\\")) localRootFile = new LocalFile(shadowRoot.getAbsolutePath(), true, false,
                    0L, 0L, "", false, 0L);
                else localRootFile = FileUtil.getFileMetadata(shadowRoot.getAbsolutePath(), getNix);

                // Nodes are keyed by the volume path, even when the data is read from the shadow
                // root.
                String shadowPath = rootPath;

                LocalFileTree rootNode = new LocalFileTree(store, shadowPath, localRootFile.getModifiedTime(),
                    localRootFile.getAttribute(), 0L, event);

                // The loop below links each directory to its parent up to the file-system root.
                // For C:\data\docs, docs is added under C:\data and C:\data under C:\, and C:\ is
                // then added under ROOT.
                LocalFileTree nodeChild = rootNode;

                File directory;
                // Loop to each parent down to partition level and add this node previous child
                while ((directory = localRoot.getParentFile()) != null)
                {
                    String directoryPath = directory.getAbsolutePath();

                    // Called on this tree, so it looks under this tree's key, not under
                    // nodeChild's.
                    LocalFileTree nodeParent = (LocalFileTree)findSubDir(directoryPath);
                    LocalFile localDirectory = FileUtil.getFileMetadata(directoryPath, getNix);

                    if (nodeParent == null)
                    {
                        // Creating the node only makes a handle; nothing is written until a child
                        // is added under it.
                        nodeParent = new LocalFileTree(store, localDirectory.getPath(), localDirectory.lastModified(),
                            localDirectory.getAttribute(), 0L, event);
                    }

                    String childPath = nodeChild.getPath();

                    BackupNode find = nodeParent.findSubDir(childPath);

                    // The check keeps a directory shared by several roots from being added twice
                    // under its parent.
                    if (find == null) nodeParent.addDir(nodeChild);

                    nodeChild = nodeParent;
                    localRoot = directory;
                }

                // Check if path has already exist.
                BackupNode find = root.findSubDir(nodeChild.getPath());

                if (find == null)
                {
                    root.addDir(nodeChild);
                }

                String logMessage = messages.getMessageWithArg("BS_GENERAL_MSG_WITH_SYMBOL", messages
                    .getMessage("BS_START_READ_LOCAL_FILES"));
                LogEvent logInfo = new LogEvent();
                logInfo.message = logMessage;
                logInfo.detail = rootPath;
                // Level -1 marks this as a progress message and not a warning or error.
                logInfo.level = -1;
                event.fireLogBackupEvent(logInfo);

                scanLocalEntry(localRootFile, rootNode, set, copy, event);
            }

            if (Log.debugEnabled) Log.debugTag("FileLocalTree", "End buildTree");

            // Reached even when the loop stopped early because of cancellation, so a partial tree
            // is committed.
            store.commit();
            
            return root;
        }
        finally
        {
            // Only the log listener is removed here.
            event.removeListener(logListener);
        }
    }

    /**
     * Decides whether a file or folder belongs in the backup, adds it under node, and returns true
     * when it or anything beneath it was added. Callers use that result to drop folders that stay
     * empty.
     */
    private final boolean scanLocalEntry(LocalFile file, BackupNode node, BackupSet set, ShadowCopy copy,
        BackupSetEvent evt)
        throws ShadowExpt, IOException
    {
        boolean foundEntries = false;

        if (cancelled) return foundEntries;

        // The integer acts only as a true or false flag for the shadow-copy conversions below.
        int usesShadowCopy = set.usesShadowCopy() && PlatformFlags.shadowCopySupported ? 1 : 0;

        String shadowPath = file.getPath();
        // Filters and selections are written against volume paths, so a shadow path is mapped back
        // before testing.
        String requestPath = (usesShadowCopy != 0) ? copy.ShadowPathToVolume(shadowPath) : shadowPath;

        ArrayList filter = set.getSourceFilters();
        boolean getNix = set.isEnabledFlag();
        boolean includesLocalFile = FilterRule.matchesAnyPath(filter, requestPath);
        boolean hasSelectedSubPath = false;
        
        boolean selected = set.isSelected(requestPath);
        boolean hasSubSelection = set.isPartiallySelected(requestPath);

        if (selected || hasSubSelection) hasSelectedSubPath = true;

        // Stops when no filter matches and nothing at or below this path is selected.
        if (!includesLocalFile && !hasSelectedSubPath) return foundEntries;

        if (file.isLink())
        {
            if (Log.debugEnabled) Log.debugMethod("FileTreeLocal", "buildNative File is Link", file.getPath());

            try
            {
                // Path is a symbolic link, which is handled depending on user setting. If preserve symbolic link is set
                // to "No", then skip backing up the link. If it is set to "Yes", then backup the linked path instead of
                // link path, unless the link is already selected.
                String linkPath = FileUtil.getReparsePoint(file.getAbsolutePath());
                // When none of the three checks returns, the link continues through the ordinary
                // handling below.
                String filePath = file.getAbsolutePath();

                if (!set.isStatusYes())
                {
                    // preserve symbolic link setting is set to "No", skip the backup of link
                    String logMessage = messages.getMessageWithArgs("BS_SYMBOLIC_LINK_SKIPPED", filePath, linkPath);
                    evt.fireLogInfoEvent(logMessage);
                    evt.fireLogServerInfoEvent(logMessage);
                    return foundEntries;
                }
                else if (set.isSelected(linkPath))
                {
                    // if link path is already selected, don't need backup as it will be backed up explicitly
                    String logMessage = messages.getMessageWithArgs("BS_SYMBOLIC_LINK_ALREADY_SELECTED", filePath,
                        linkPath);
                    evt.fireLogInfoEvent(logMessage);
                    evt.fireLogServerInfoEvent(logMessage);
                    return foundEntries;
                }
                else if (filePath.startsWith(linkPath))
                {
                    // if link path is parent path of symbolic link, then don't need backup as it will be backup explicitly
                    String logMessage = messages.getMessageWithArgs("BS_SYMBOLIC_LINK_TO_PARENT", filePath, linkPath);
                    evt.fireLogInfoEvent(logMessage);
                    evt.fireLogServerInfoEvent(logMessage);
                    return foundEntries;
                }
            }
            catch (IOException exc)
            {
                // When the link target cannot be read, the entry is still processed as a normal
                // file or folder.
                evt.fireLogErrorEvent(new StringBuffer().append(
                    "[FileTreeLocal.buildLin] Failed getting link information for '").append(shadowPath).append("'")
                    .append(exc.getMessage()).toString());
            }
        }

        if (file.isDirectory())
        {
            try
            {
                if (Log.debugEnabled) Log.debugMethod("FileTreeLocal", "FolderIterator.getInstance", file.getPath());

                FolderIterator iter = FolderIterator.getInstance(file.getAbsolutePath());

                while (iter.hasNext())
                {
                    String fileName = (String)iter.next();
                    if (Log.debugEnabled)
                    {
                        Log.debugMethod("FileTreeLocal", new StringBuffer().append("Child path of ").append(
                            file.getAbsolutePath()).toString(), fileName);
                    }

                    // Metadata is read before the cancellation check, so one extra read can happen
                    // after cancelling.
                    LocalFile childFile = FileUtil.getFileMetadata(new File(file, fileName).getAbsolutePath(), getNix);

                    if (cancelled) return foundEntries;
                    String childPath = childFile.getPath();
                    // The same mapping as requestPath, done for each child so filters and
                    // selections see volume paths.
                    String childRequestPath = (usesShadowCopy != 0) ? copy.ShadowPathToVolume(childPath) : childPath;
                    boolean canTraverseFilesBelow = FilterRule.matchesAnyPath(filter, childRequestPath);
                    boolean includesFile = set.isSelected(childRequestPath);
                    boolean hasSubSelectedPath = set.isPartiallySelected(childRequestPath);

                    boolean childHasSelection = includesFile || hasSubSelectedPath;

                    String logMessage = messages.getMessageWithArg("BS_GENERAL_MSG_WITH_SYMBOL", messages
                        .getMessage("BS_START_READ_LOCAL_FILES"));
                    // report progress only for every 64th entry
                    if ((logCounter++ & 63) == 0)
                    {
                        // Because logCounter is never reset, reports go out for the 1st, 65th,
                        // 129th and later entries across the whole build, not per folder.
                        LogEvent logInfo = new LogEvent();
                        logInfo.message = logMessage;
                        logInfo.detail = childRequestPath;
                        logInfo.level = -1;

                        evt.fireLogBackupEvent(logInfo);
                    }
                    
                    // A child needs either a matching filter or a selection at or below it to be
                    // examined further.
                    if (!canTraverseFilesBelow && !childHasSelection)
                    {
                        continue;
                    }

                    if (childFile.isLink())
                    {
                        try
                        {
                            // Path is a symbolic link, which is handled depending on user setting. If preserve
                            // symbolic link is set to "No", then skip backing up the link. If it is set to "Yes",
                            // then backup the linked path instead of link path, unless the link is already selected.
                            String linkPath = FileUtil.getReparsePoint(childFile.getAbsolutePath());
                            String filePath = childFile.getAbsolutePath();

                            if (!set.isStatusYes())
                            {
                                // preserve symbolic link setting is set to "No", skip the backup of link
                                logMessage = messages.getMessageWithArgs("BS_SYMBOLIC_LINK_SKIPPED", filePath, linkPath);
                                evt.fireLogInfoEvent(logMessage);
                                evt.fireLogServerInfoEvent(logMessage);
                                continue;
                            }
                            else if (set.isSelected(linkPath))
                            {
                                // if link path is already selected, don't need backup as it will be backed up explicitly
                                logMessage = messages.getMessageWithArgs("BS_SYMBOLIC_LINK_ALREADY_SELECTED", filePath,
                                    linkPath);
                                evt.fireLogInfoEvent(logMessage);
                                evt.fireLogServerInfoEvent(logMessage);
                                continue;
                            }
                            else if (filePath.startsWith(linkPath))
                            {
                                // if link path is parent path of symbolic link, then don't need backup as it will be
                                // backup explicitly
                                logMessage = messages.getMessageWithArgs("BS_SYMBOLIC_LINK_TO_PARENT", filePath, linkPath);
                                evt.fireLogInfoEvent(logMessage);
                                evt.fireLogServerInfoEvent(logMessage);
                                continue;
                            }
                        }
                        catch (IOException exc)
                        {
                            // As at the top level, a failure to read the link leaves the child to
                            // be processed normally.
                            evt.fireLogErrorEvent(new StringBuffer().append(
                                "[FileTreeLocal] Failed getting link information for '").append(childPath).append("'")
                                .append(exc.getMessage()).toString());
                        }
                    }

                    if (childFile.isDirectory())
                    {
                        // The node uses the volume path as its key, while the recursion below
                        // reads the shadow path from childFile.
                        LocalFileTree dir = new LocalFileTree(store, childRequestPath, childFile.getModifiedTime(),
                            childFile.getAttribute(), 0L, evt);

                        // Added before recursing so that entries found inside have a parent
                        // record. It is removed afterwards if it turns out empty.
                        node.addDir(dir);

                        boolean isFolderFilter = (FilterRule.getFilterStatus(filter, new File(childRequestPath)) == 0);

                        // The recursive call is the left operand, so it always runs. The folder is
                        // kept when it produced entries, when it is selected itself, or when the
                        // filter status is 0.
                        if (!scanLocalEntry(childFile, dir, set, copy, evt) && !childHasSelection &&
                            // is exact matched folder filter?
                            !isFolderFilter)
                        {
                            // nothing under folder and folder remove remove it
                            node.removeDir(dir);
                        }
                        else
                        {
                            foundEntries = true;
                        }

                    }

                    else
                    {
                        if (childFile.isLink())
                        {
                            // The target's metadata is stored, but under the link's own request
                            // path.
                            addEntry(resolveLink(childFile, getNix), childRequestPath, node);
                        }

                        else addEntry(childFile, childRequestPath, node);
                        foundEntries = true;
                    }
                }
            }
            catch (IOException exc)
            {
                // A vanished shadow snapshot aborts the whole build with ShadowExpt. Any other
                // read failure only logs a warning and keeps what was found so far.
                if (usesShadowCopy != 0)
                {
                    if (!copy.isSnapShotExist())
                    {
                        throw new ShadowExpt(messages.getMessage("SC_MISSING"));
                    }
                }

                evt.fireLogWarnEvent(new StringBuffer().append("\"").append(requestPath).append("\" ").append(
                    exc.getMessage()).toString());
            }
        }
        else
        {
            // A single file or link reached directly, such as a root that is not a folder, is
            // added under node.
            if (file.isLink())
            {
                addEntry(resolveLink(file, getNix), requestPath, node);
            }
            else addEntry(file, requestPath, node);

            foundEntries = true;
        }

        return foundEntries;
    }

    private final void addEntry(LocalFile file, String path, BackupNode node)
        throws IOException
    {
        if (cancelled) return;

        // Mac Finder metadata files named .DS_Store are never indexed.
        if (".DS_Store".equals(FileUtil.getFileName(file.getPath()))) return;

        // Run garbage collection every 1024 files to limit memory use on large trees
        if ((gcCounter++ & 0x3FF) == 0)
        {
            // gcCounter starts at 0, so the first file triggers collection too, followed by the
            // 1025th and 2049th.
            System.gc();
            System.runFinalization();
        }

        FileEntry3 entry = new FileItem(file, path, macOsNewer);

        node.addFile(entry);
    }

    /**
     * Turns stored path forms back into Windows paths. A leading "__" becomes two backslashes, an
     * underscore in the second position becomes a drive colon, and a bare drive gets a trailing
     * backslash. For example, "D_" becomes "D:" and then "D:\", and "C_\x" becomes "C:\x".
     */
    protected final String restoreDrivePath(String path)
    {
        if (path == null) return null;

        String restoredPath = path;

        if (restoredPath.startsWith("__")) restoredPath = new StringBuffer().append("\\\\").append(
            restoredPath.substring(2)).toString();

        if ((restoredPath.length() > 1) && (restoredPath.charAt(1) == '_')) restoredPath = new StringBuffer().append(
            restoredPath.substring(0, 1)).append(":").append(restoredPath.substring(2)).toString();

        if (restoredPath.endsWith(":")) restoredPath = new StringBuffer().append(restoredPath).append("\\").toString();

        return restoredPath;
    }

    /**
     * Iterates only the entries stored under this node's key, which are its direct children.
     */
    public final Iterator iterateChildren()
    {
        return store.keyIterator(rootPath);
    }

    /**
     * Iterates every entry in the shared store, whatever its key.
     */
    public final Iterator iterateAll()
    {
        return store.entryIterator();
    }

    public final String getAttribute()
    {
        return attribute;
    }

    public final String getForkName()
    {
        return forkName;
    }

    public final void setForkName(String forkName)
    {
        this.forkName = forkName;
    }

    public final long getChecksum()
    {
        return checksum;
    }

    public final long getModifiedTime()
    {
        return modifiedTime;
    }

    /**
     * Returns the first normalized root that is a prefix of path, or that path is a prefix of. If
     * none matches, path itself is returned, which the constructor then passes to
     * PathUtil.indexOfRoot.
     */
    public final String matchRoot(String path)
    {
        String[] roots = PathUtil.getRoots();

        for (int i = 0; i < roots.length; i++)
        {
            String root = PathUtil.normalizeRoot(roots[i]);
            if (path.startsWith(root) || root.startsWith(path)) return root;
        }

        return path;
    }

    /**
     * Compares against the roots exactly as given, without the normalization that matchRoot
     * applies.
     */
    public final boolean isVolumeRoot(String path)
    {
        String[] roots = PathUtil.getRoots();

        for (int i = 0; i < roots.length; i++)
        {
            if (path.equals(roots[i])) return true;
        }

        return false;
    }

    protected static final boolean isRemoteRoot(String path)
    {
        // On Mac, "/", "/Volumes/" and a single existing directory directly under /Volumes, such
        // as "/Volumes/Disk", count as roots. "/Volumes/Disk/sub" does not.
        if (PlatformFlags.isMac)
        {
            String volumePath = "/Volumes/";

            if ("/".equals(path)) return true;

            if (volumePath.equals(path)) return true;
            String trimmedPath = StringUtil.removeTrailing(path, "/");
            if ((trimmedPath.startsWith(volumePath)) && (trimmedPath.length() > volumePath.length()))
            {
                if (trimmedPath.indexOf("/", volumePath.length() + 1) == -1)
                {
                    File file = new File(path);
                    if (file.isDirectory()) return true;
                }
            }
        }

        if (PlatformFlags.isWindows)
        {
            String uncPath = "\\\\";
            String alternateUncPath = "\\\\?\\";

            // a UNC path naming only a server or a server share is a remote root
            if ((path.startsWith(uncPath)) && !path.startsWith(alternateUncPath))
            {
                // For example, "\\srv\share\" trims to "srv\share" with one backslash, so it
                // returns true, while "\\srv\share\dir" returns false. Paths beginning "\\?\" are
                // not treated as UNC here.
                String trimLead = StringUtil.removeLeading(path, uncPath);
                trimLead = StringUtil.removeTrailing(trimLead, "\\");
                int index = trimLead.indexOf("\\");

                if (index == -1) return true;

                return trimLead.indexOf("\\", index + 1) == -1;
            }
        }
        else if (PlatformFlags.nixDisabled || isPlainUnix)
        {
            // no remote root check on these platforms
        }
        return false;
    }

    /**
     * Merges selected paths and filter paths into one root list. The backup set prunes the list
     * before buildTree sorts it.
     */
    public final List collectRoots(BackupSet set)
    {
        ArrayList roots = new ArrayList(128);

        ArrayList selectedPaths = set.getSelectedPaths();
        for (int i = 0; i < selectedPaths.size(); i++)
        {
            String path = (String)selectedPaths.get(i);
            File nativeFile = new File(path);
            
            // Selections that no longer exist are reported and left out, instead of failing the
            // build.
            if (!FileUtil.exists(nativeFile))
            {               
              event.fireLogWarnEvent(messages.getMessageWithArg("BS_SRC_PATH_DOES_NOT_EXIST", path));
                continue;
            }
            
            // A selected file is scanned from its parent folder; filters and selection then decide
            // which children are kept.
            if (FileUtil.isFile(nativeFile))
            {
                path = nativeFile.getParent();
            }

            if (PlatformFlags.isWindows)
            {
                // Get exact name of path
                try
                {
                    // The canonical path gives the name with its exact case on disk. If this
                    // fails, the message is printed and the path is kept as given.
                    path = new File(path).getCanonicalPath();
                }
                catch (java.io.IOException exce)
                {
                    System.out.println(exce.getMessage());
                }
            }

            roots.add(path);
        }

        ArrayList filters = set.getSourceFilters();
        for (int i = 0; i < filters.size(); i++)
        {
            String path = ((FilterRule)filters.get(i)).getPath();
            // A trailing separator is dropped unless the path has no parent, so a drive or
            // file-system root keeps its separator.
            if ((new File(path)).getParentFile() != null)
            {
                if (path.endsWith(File.separator))
                    path = path.substring(0, path.length() - 1);
            }

            // skip network and filesystem roots and their direct children
            if ((path.startsWith("\\\\") || path.startsWith("/")) && ("\\\\".equals(path) || "/".equals(path) || new File(path).getParent().equals("\\\\") || new File(path).getParent().equals("/"))) continue;

            File testRoot = new File(path);
            
            // If the canonical form fails, the absolute path is used, so a filter root always ends
            // up absolute on Windows.
            if (PlatformFlags.isWindows) 
            {            
                try
                {
                    path = testRoot.getCanonicalPath();
                }
                catch (Exception exc)
                {
                    path = testRoot.getAbsolutePath();
                }
            }
            
            roots.add(path);            
        }

        set.removeRedundantPaths(roots);

        return roots;
    }

    /**
     * Follows the canonical path repeatedly until it reaches something that is not a link, and
     * returns that target's metadata.
     */
    public final LocalFile resolveLink(LocalFile file, boolean isCheckNixFile)
        throws IOException
    {
        LocalFile sourceFile = FileUtil.getFileMetadata(file.getCanonicalPath(), isCheckNixFile);
        if (sourceFile.isLink()) return resolveLink(sourceFile, isCheckNixFile);
        else return sourceFile;
    }

    /**
     * Gives package classes access to the set stored by the last buildTree.
     */
    static final BackupSet getSelection(LocalFileTree tree)
    {
        return tree.selection;
    }

    static final ObcRes getMessages()
    {
        return messages;
    }
}
