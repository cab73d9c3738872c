/*
 * Builds the backup listing for local and UNC file system entries and serves it through handles
 * over a TempStore. openHandle fills the store with drive roots via loadRoot, and createHandle
 * fills it with one folder's children via loadLocalFiles. Both return a FolderListing whose
 * iterator walks the whole store, and getHandleData and isHandleValid consume it. Paths go through
 * the optional shadow copy in resolveLocalPath, and a root or child is kept only when the
 * evaluator's combined flag is 'T'. initRoots fills rootTypes inside loadRoot, and findItem later
 * reads the volume type from it, so a root listing should run before findItem depends on it.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.ani.util.FileEntry;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.ShadowCopy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class FileBackupLister extends BackupSource
{
    /**
     * debugEnabled is true only when this property equals "true", ignoring case; it turns on
     * console tracing in loadRoot and loadLocalFiles.
     */
    public static final String debugProperty = System.getProperty("com.ixdaria.obc.core.bset.hotUpload.MiniUtil_Backup.debug");
    public static final boolean debugEnabled = "true".equalsIgnoreCase(debugProperty);

    /**
     * When null, paths are used as given, and findItem maps nothing back to a volume path.
     */
    private ShadowCopy shadowCopy;
    protected ObcRes resources;
    protected BackupSet backupSet;
    protected BackupSetEvent event;
    private boolean nativeMode;
    /**
     * Shared by every load call on this object; it drives the periodic flush of the store.
     */
    protected int visitCount = 0;
    /**
     * Maps a root path to its volume type: 3 for each File.listRoots entry, and 4 for the UNC root
     * "\\\\" on Windows when any selected path starts with it.
     */
    private HashMap rootTypes = new HashMap();
    /**
     * Set by reset; loadLocalFiles checks it before each disk child and returns early.
     */
    protected boolean stopped = false;
    /**
     * Starts as the included paths; the constructor then adds each selection filter path that
     * passes its checks.
     */
    protected ArrayList validPaths;

    public FileBackupLister(ShadowCopy shadowCopy, ObcRes resources,
                            BackupSet backupSet, BackupSetEvent event, boolean nativeMode)
    {
        this.shadowCopy = shadowCopy;
        this.resources = resources;
        this.backupSet = backupSet;
        this.event = event;
        this.nativeMode = nativeMode;

        validPaths = new ArrayList(backupSet.getIncludedPaths());
        ArrayList filters = backupSet.getSelectionFilters();
        for (int i = 0; i < filters.size(); i++) {
            String p = ((FilterRule)filters.get(i)).getPath();
            // Drops one trailing separator unless the path has no parent, so "C:\\data\\" becomes
            // "C:\\data" while a root keeps its separator.
            if (null != new File(p).getParentFile() && p.endsWith(File.separator)) {
                p = p.substring(0, p.length() -1);
            }

            // Skips filter paths that are the UNC or Unix root itself or sit directly under it,
            // e.g. "/" or "/home"; these never reach validPaths.
            if ((p.startsWith("\\\\") || p.startsWith("/"))
                && ("\\\\".equals(p) || "/".equals(p)
                    || new File(p).getParent().equals("\\\\")
                    || new File(p).getParent().equals("/"))) {
                continue;
            }

            File f = new File(p);
            // On Windows the path is canonicalised, falling back to the absolute path if that
            // throws; other platforms keep the filter text unchanged.
            if (Platform.isWindows) {
                try {
                    p = f.getCanonicalPath();
                } catch (Exception ex) {
                    p = f.getAbsolutePath();
                }
            }
            // Only paths that exist at construction time are added.
            if (FileOps.exists(new File(p))) {
                validPaths.add(p);
            }
        }
    }

    public PathEntry getEntry(String path)
    {
        FileEntry nativeFile = null;
        try {
            // resolveLocalPath maps the path into the shadow copy when one is set; a null native
            // file becomes a RuntimeException naming the requested path.
            nativeFile = FileOps.createNativeFile(resolveLocalPath(path), this.nativeMode);
            if (null == nativeFile) {
                throw new RuntimeException("Cannot create NativeFile instance for the path: " + path);
            }
        }
        catch (Exception ex)
        {
            throw ex;
        }
        return new NativeFileRef(nativeFile);
    }

    public boolean isSelected(BackupFileLocal file)
    {
        // Exclusion takes priority over selection.
        if (file.isExcluded()) return false;
        return file.isSelected();
    }

    public Object getHandleData(SourceHandle handle)
    {
        FolderListing f = (FolderListing) handle;
        // Each call advances the handle's iterator and returns null once it is exhausted;
        // isHandleValid shows whether data remains.
        if (f.iterator.hasNext()) {
            return f.iterator.next();
        }
        return null;
    }

    public boolean isHandleValid(SourceHandle handle)
    {
        FolderListing f = (FolderListing) handle;
        return f.iterator.hasNext();
    }

    /**
     * Opens target.getPath() for listing but builds child paths under target.getDisplayName(),
     * then iterates the whole store.
     */
    public SourceHandle createHandle(SelectionEvaluator evaluator, BackupFileLocal target, TempStore list) throws IOException
    {
        FolderListing f = new FolderListing();
        f.path = target.getDisplayName();
        loadLocalFiles(evaluator, target.getPath(), target.getDisplayName(), list);
        f.iterator = list.iterator();
        // A null iterator from the store is reported as the target not being a folder.
        if (null == f.iterator) {
            throw new IOException("Runtime error, this path is not a folder! -->" + target.getDisplayName());
        }

        return f;
    }


    public boolean isTargetCovered(String targetPath, PathEntry targetInfo)
    {
        NativeFileRef r = (NativeFileRef) targetInfo;
        // A target counts as covered exactly when its native entry is a link.
        return (r.nativeFile).isLink();
    }


    public String resolveTargetPath(String symLinkPath, PathEntry encodedEntry)
    {
        NativeFileRef entry = (NativeFileRef) encodedEntry;
        String actualPath = entry.nativeFile.getCanonicalPath();
        // Absolute link targets are only normalized; relative ones are resolved against the link's
        // own path.
        if (isAbsolutePath(actualPath)) {
            return BackupSource.normalizePath(actualPath);
        }
        return resolveRelativePath(symLinkPath, actualPath);
    }

    public boolean matchesPath(ArrayList savedSelection, String path, boolean excludeOnly, boolean includeOnly)
    {
        // excludeOnly and includeOnly decide whether excluded paths and selection filters are
        // applied; when either is false, an empty list is passed in its place.
        ArrayList excludedPaths = excludeOnly ? backupSet.getExcludedPaths() : new ArrayList();
        ArrayList filters = includeOnly ? backupSet.getSelectionFilters() : new ArrayList();
        return backupSet.isSelected(path, savedSelection, excludedPaths, filters);
    }

    public boolean matchesAnyPath(ArrayList savedSelection, String path)
    {
        // The partial-selection check is given an empty exclusion list and false.
        return backupSet.isPartiallySelected(path, savedSelection, new ArrayList(), false);
    }

    public boolean isSelectedPath(String path)
    {
        return backupSet.isSelectedWithDefault(path, false);
    }

    public boolean isDeselectedPath(String path)
    {
        return backupSet.matchesSelectionFilter(new File(path));
    }

    public boolean containsPath(String path, ArrayList pathSetToCheck)
    {
        return backupSet.findMatchingSelection(path, pathSetToCheck, new String[1], Platform.isWindows);
    }

    // helper methods
    protected String resolveLocalPath(String path)
    {
        // With a shadow copy, the volume path is mapped to its shadow path before the existence
        // check; "\\\\" and UNC server paths always count as existing. A missing path only logs a
        // warning to both the local and the server log, and the path is still returned.
        if (shadowCopy != null) {
            String uncPath = path;
            File f = new File(uncPath);
            path = shadowCopy.VolumeToShadowPath(path);
            // For a drive root ending ":\\", the shadow path is joined with "\\" before the
            // existence check.
            File f2 = uncPath.endsWith(":\\") ? new File(path, "\\") : new File(path);
            boolean exists = path.equals("\\\\")
                             || FileOps.isUncServer(path)
                             || FileOps.exists(f2);
            if (!exists) {
                String oPath = uncPath;
                // The warning reads "original -> shadow" when the original exists but differs from
                // the missing shadow path.
                if (FileOps.exists(f) && !uncPath.equals(f2.getPath())) {
                    oPath = uncPath + " -> " + f2.getPath();
                }
                String msg = resources.getMessage("BS_FILE_DOES_NOT_EXIST", oPath);
                event.fireLogWarnEvent(msg);
                event.fireLogServerWarnEvent(msg);
            }
        } else {
            File f2 = new File(path);
            boolean exists = path.equals("\\\\")
                             || FileOps.isUncServer(path)
                             || FileOps.exists(f2);
            if (!exists) {
                String msg = resources.getMessage("BS_FILE_DOES_NOT_EXIST", f2.getPath());
                event.fireLogWarnEvent(msg);
                event.fireLogServerWarnEvent(msg);
            }
        }

        return path;
    }

    public File getRootDir() {
        return backupSet.getWorkDir();
    }

    private void addRootEntry(TempStore store, String driveText) {
        // Adds a folder entry ("T", source type 0, zero size and time) whose path fields are both
        // driveText; UNC hosts and shares are listed this way and not read from disk.
        BackupFileLocal driveFile =
            new BackupFileLocal("T", "", driveText, "0", -1, "", false, "",
                                0, 0, "", -1, -1, "", "", "", "", "", "",
                                "", "", "", "0", "", driveText);
        driveFile.setSourceType((byte) 0);
        store.add(new BackupFileKey("Current", driveFile), driveFile);
    }

    protected void loadLocalFiles(SelectionEvaluator evaluator, String uncPath, String currentShadowPath,
                                  TempStore list)
    {
        // There are three cases: the UNC root lists one entry per distinct host, a UNC server path
        // lists one entry per distinct share, and any other path is read from disk.
        String uncShadowPath = "\\\\";
        if (uncPath.equals(uncShadowPath)) {
            HashSet uncShadowSet = new HashSet();

            ArrayList includedPaths = backupSet.getIncludedPaths();
            // Hosts come from included paths first and then from selection filters; the shared set
            // keeps each host once across both loops, so "\\\\srv\\a" and "\\\\srv\\b" add a
            // single entry.
            for (Iterator i = includedPaths.iterator(); i.hasNext();) {
                String rootPath = (String) i.next();
                if (!rootPath.startsWith(uncShadowPath)) continue;
                String uncShadowDrive = FileOps.getUncHost(rootPath);
                if (null == uncShadowDrive) continue;
                if (uncShadowSet.contains(uncShadowDrive)) continue; // only add once.
                addRootEntry(list, uncShadowDrive);
                uncShadowSet.add(uncShadowDrive);
            }

            ArrayList selectionFilters = backupSet.getSelectionFilters();
            for (Iterator i = selectionFilters.iterator(); i.hasNext();) {
                FilterRule f = (FilterRule) i.next();
                String rootPath = f.getPath();
                if (!rootPath.startsWith(uncShadowPath)) continue;
                String uncShadowDrive = FileOps.getUncHost(rootPath);
                if (null == uncShadowDrive) continue;
                if (uncShadowSet.contains(uncShadowDrive)) continue; // only add once.
                addRootEntry(list, uncShadowDrive);
                uncShadowSet.add(uncShadowDrive);
            }
            return;
        } else {
            if (FileOps.isUncServer(uncPath)) {
                HashSet uncShadowSet = new HashSet();
                ArrayList includedPaths = backupSet.getIncludedPaths();
                // Share names are taken from every included path and filter that starts with
                // "\\\\", and duplicates are dropped by share name as above.
                for (Iterator i = includedPaths.iterator(); i.hasNext();) {
                    String rootPath = (String) i.next();
                    if (!rootPath.startsWith(uncShadowPath)) continue;
                    String shareName = FileOps.getUncShare(rootPath);
                    if (null == shareName) continue;
                    if (uncShadowSet.contains(shareName)) continue;
                    addRootEntry(list, shareName);
                    uncShadowSet.add(shareName);
                }

                ArrayList selectionFilters = backupSet.getSelectionFilters();
                for (Iterator i = selectionFilters.iterator(); i.hasNext();) {
                    FilterRule f = (FilterRule) i.next();
                    String rootPath = f.getPath();
                    if (!rootPath.startsWith(uncShadowPath)) continue;
                    String shareName = FileOps.getUncShare(rootPath);
                    if (null == shareName) continue;
                    if (uncShadowSet.contains(shareName)) continue;
                    addRootEntry(list, shareName);
                    uncShadowSet.add(shareName);
                }
                return;
            } else {
                // Child names come from FolderIterator and are joined to currentShadowPath, so
                // entries carry the display-side path, not the opened one.
                Iterator i = FolderIterator.open(uncPath);
                if (debugEnabled) {
                    System.out.println("[MiniUtilBackup] [loadLocalFiles]" +
                                       " List path = '" + uncPath + "'");
                }
                while (i.hasNext()) {
                    if (stopped) return;
                    // Flushes on every 8192nd visit, when the low 13 bits are zero;
                    // DirectoryBackupLister uses 4096.
                    if (((++visitCount) & 0x1FFF) == 0) {
                        list.flush();
                    }

                    String child = (String) i.next();
                    String childPath = new File(currentShadowPath, child).getAbsolutePath();
                    if (debugEnabled) {
                        System.out.println("[MiniUtilBackup] [loadLocalFiles]" +
                                           " Child path = '" + childPath + "'");
                    }
                    // The child's raw selection flag is combined with '~' and 'D'; only a result
                    // of 'T' registers the child on the evaluator and adds it to the store.
                    char selFlag = evaluator.flagForSelection(childPath);
                    selFlag = evaluator.combineFlags(selFlag, '~', 'D');

                    if (selFlag == 'T') {
                        NativeFileRef target = (NativeFileRef) getEntry(childPath);
                        evaluator.addTargetPath(childPath, target);

                        // getEntry throws a RuntimeException when no native file can be created,
                        // which ends this listing.
                        BackupFileLocal target_bf = findItem(target.nativeFile, childPath);
                        list.add(new BackupFileKey("Current", target_bf), target_bf);
                    }
                }
            }
        }
    }

    public SourceHandle openHandle(SelectionEvaluator evaluator, TempStore list) throws IOException
    {
        // The root handle has an empty path, and the store is filled by loadRoot before its
        // iterator is taken.
        FolderListing f = new FolderListing();
        f.path = "";
        loadRoot(evaluator, list);
        f.iterator = list.iterator();
        if (null == f.iterator) {
            throw new IOException("Runtime error, fail to list root");
        }

        return f;
    }


    protected void loadRoot(SelectionEvaluator evaluator, TempStore list)
    {
        // initRoots refreshes rootTypes; the roots are then visited in HashMap order and pass the
        // same 'T' test as children.
        initRoots();
        Iterator i = rootTypes.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            String path = (String) e.getKey();

            if (((++visitCount) & 0x1FFF) == 0) {
                list.flush();
            }

            char flag = evaluator.flagForSelection(path);
            flag = evaluator.combineFlags(flag, '~', 'D');

            if (flag == 'T') {
                NativeFileRef target = (NativeFileRef) getEntry(path);
                evaluator.addTargetPath(path, target);

                BackupFileLocal target_bf = findItem(target.nativeFile, path);
                if (debugEnabled) {
                    System.out.println("[MiniUtilBackup] [loadRoot] add root path= '" + path + "'");
                }
                list.add(new BackupFileKey("Current", target_bf), target_bf);
            }
        }
    }

    public BackupFileLocal findItem(FileEntry fi, String pathName)
    {
        String sType = null;
        // A link's folder flag follows its target type, where 0 means folder; other entries use
        // isDir.
        if (fi.isLink()) {
            sType = FileOps.getLinkTargetType(fi) == 0 ? "T" : "F";
        } else {
            sType = fi.isDir() ? "T" : "F";
        }

        // Strips one trailing backslash except from drive roots and paths ending in two
        // backslashes, e.g. "C:\\data\\" becomes "C:\\data" but "C:\\" stays.
        if (pathName.endsWith("\\") && !pathName.endsWith(":\\") && !pathName.endsWith("\\\\")) { // strip off trailing separator
            pathName = pathName.substring(0, pathName.length() - 1);
        }

        long lastModTime = fi.getLastModified();
        long length = fi.getSize();
        String attr = fi.getFilePermission();
        long actualSize = fi.getActualFileSize();
        String path_entity = "";
        String fs_type = null;
        // A volume type of 0 is stored as an empty fs type.
        if (AppContext.isMac) {
            fs_type = "MAC_FORK_FILE";
        }
        else {
            String volume = this.shadowCopy == null ? fi.getPath() : this.shadowCopy.ShadowPathToVolume(fi.getPath());
            int volType = getVolumeType(volume);
            fs_type = (0 == volType) ? "" : Integer.toString(volType);
        }
        BackupFileLocal target_bf = new BackupFileLocal(sType, "", pathName,
                                                        Long.toString(lastModTime), -1,
                                                        "", false, "", length, length, "",
                                                        -1, -1, "", "", "", "", "",
                                                        "", "", attr, fs_type, Long.toString(actualSize),
                                                        "", fi.getPath());
        // Drive roots are stored without attributes.
        if (pathName.endsWith(":\\")) target_bf.setAttributes("");
        target_bf.setSourceType(fi.getLinkType());
        // For links, the actual size is zeroed, the link flag takes the target type, and both the
        // raw target and the target resolved against the entry's volume path are stored.
        if (fi.isLink()) {
            byte sourceFlag = FileOps.getLinkTargetType(fi);
            target_bf.setActualSize("0");
            target_bf.setLinkFlag(sourceFlag);
            String fsLinkPath = fi.FileSystemObjectTargetPath();
            String shadowPath = BackupSource.resolvePath(this.shadowCopy == null ? fi.getAbsolutePath() : this.shadowCopy.ShadowPathToVolume(fi.getAbsolutePath()), fsLinkPath);
            target_bf.setLinkTarget(fsLinkPath);
            target_bf.setResolvedLinkTarget(shadowPath);
        }

        return target_bf;
    }

    private int getVolumeType(String volume)
    {
        // Returns the type of the first root that is a prefix of volume, or has volume as its
        // prefix, in HashMap order; returns 0 if none matches or rootTypes is empty. Example:
        // "C:\\data\\a.txt" matches "C:\\" and yields 3.
        Iterator i = rootTypes.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            String path = (String) e.getKey();
            int volType = ((Integer)e.getValue()).intValue();
            if (volume.startsWith(path) || path.startsWith(volume)) {
                return volType;
            }
        }
        return 0;
    }

    private void initRoots()
    {
        // Windows only: "\\\\" gets type 4 if any included path, or failing that any selection
        // filter, starts with it.
        if (Platform.isWindows) { // add windows share for windows only
            String uncShadowPath = "\\\\";
            ArrayList includedPaths = backupSet.getIncludedPaths();
            boolean found = false;
            for (Iterator i = includedPaths.iterator(); i.hasNext();) {
                String rootPath = (String) i.next();
                if (rootPath.startsWith(uncShadowPath)) {
                    rootTypes.put("\\\\", new Integer(4));
                    found = true;
                    break;
                }
            }

            if (!found) {
                ArrayList selectionFilters = backupSet.getSelectionFilters();
                for (Iterator i = selectionFilters.iterator(); i.hasNext();) {
                    FilterRule f = (FilterRule) i.next();
                    String rootPath = f.getPath();
                    if (rootPath.startsWith(uncShadowPath)) {
                        rootTypes.put("\\\\", new Integer(4));
                    }
                }
            }
        }

        // Every file system root gets type 3; put overwrites existing keys, so repeated calls add
        // no duplicates.
        File[] roots = File.listRoots();
        for (int i=0; i< roots.length; i++) {
            File f = roots[i];
            rootTypes.put(f.getAbsolutePath(), new Integer(3));
        }
    }

    public String getItemPath(BackupFileLocal target)
    {
        // Path and name are both the display name here; MapiMessageLister returns getPath for the
        // path instead.
        return target.getDisplayName();
    }

    public String getItemName(BackupFileLocal target)
    {
        return target.getDisplayName();
    }

    public void reset() {
        // Only sets stopped; visitCount and rootTypes are kept, and nothing here clears stopped
        // again.
        stopped = true;
    }
}
