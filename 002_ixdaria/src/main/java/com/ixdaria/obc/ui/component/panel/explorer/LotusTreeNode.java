package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.afc.util.ArraySorter;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.encryptedio.AppConfig;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.core.ObcLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;

/**
 * Explorer tree node for displaying Lotus backup files.
 */
public class LotusTreeNode extends ExplorerNode2 {
    /**
     * Array cache for file list.
     * Always use loadFiles() and getFileCount() to access the list.
     */
    protected LotusFile[] childFiles = null;
    /**
     * The node should display only for these paths.
     *
     * @see #filterChildren(java.util.ArrayList)
     */
    protected ArrayList filterPaths = null;

    /**
     * Supplies dataRootPath for resolving paths and backupManager for listing children.
     */
    private final JLotusTreeExplorer explorer;

    /**
     * Constructor.
     *
     * @param lotusTreeExplorer a {@link JLotusTreeExplorer} instance.
     * @param userObject       the associated user object.
     * @param jobHandler       reference to bakcup job handler.
     * @param icon             the icon to be displayed.
     * @param text             the associated text to be displayed.
     * @param checked          whether this node is checked.
     * @param visible          whether this node is visible.
     * @param leafEnabled      whether this node is an enabled leaf object.
     * @param childrenLoaded   whether sub-folder is already loaded.
     * @param childNames       a list of file paths. Only display files that matched the path
     *                         patterns i.e. root folder to each file.
     */
    public LotusTreeNode(JLotusTreeExplorer lotusTreeExplorer, Object userObject, BackupSet jobHandler,
                         Icon icon, String text, boolean checked, boolean visible, boolean leafEnabled, boolean childrenLoaded, ArrayList childNames) {
        super(userObject, jobHandler, icon, text, checked, visible, leafEnabled, childrenLoaded);
        explorer = lotusTreeExplorer;
        // Computed once from this node's user object. Children created later receive this
        // already-filtered list.
        filterPaths = filterChildren(childNames);
    }

    /**
     * Take a list of paths and keep only those below the relative path of this node.
     *
     * @param paths a list of file paths. Only display files that matched the path patterns
     *              i.e. root folder to each file.
     * @return A filtered list if paths that matched the pattern.
     */
    protected ArrayList filterChildren(ArrayList paths) {
        if (paths == null) {
            return null;
        }

        if (!(userObject instanceof LotusFile)) {
            return paths;
        }

        String relativeFilePath = ((LotusFile) userObject).getRelativeFilePath();
        // An empty relative path (the root) keeps every path.
        if (relativeFilePath.length() == 0) {
            return paths;
        }

        ArrayList matchedPathList = new ArrayList();
        for (int i = 0; i < paths.size(); i++) {
            Object item = paths.get(i);
            if (item instanceof String) {
                String path = (String) item;
                if (JTreeExplorer.isChildPath(relativeFilePath, path)) {
                    matchedPathList.add(path);
                }
            }
        }

        return matchedPathList;
    }

    /**
     * Returns the file path of this node, resolved against the explorer's data root.
     *
     * @return the file path of this node
     */
    public String getFilePath() {
        if (userObject == null || !(userObject instanceof LotusFile)) {
            return "";
        }

        LotusFile lotusFile = (LotusFile) userObject;
        String relativeFilePath = lotusFile.getRelativeFilePath();
        // Example: root "D:\lotus" and relative path "mail\a.nsf" give "D:\lotus\mail\a.nsf",
        // joined with the platform separator.
        String filePath = new File(explorer.dataRootPath, relativeFilePath).getPath();

        if (ObcLog.debug) {
            System.out.println("[UI] In JLotusTreeExplorer.LotusExplorerTreeNode.getSelectionPath(); call BackupSet.isSelected and/or BackupSet.isPartial");
            System.out.println("LotusFile full path: " + lotusFile.getFullPath());
            System.out.println("LotusFile relative path: " + relativeFilePath);
            System.out.println("Return: " + filePath);
        }

        return filePath;
    }

    /**
     * Whether the file of this node is filtered by the backup set.
     *
     * @return whether the file of this node is filtered; false on any error
     */
    public boolean isAccessible() {
        if (userObject == null || !(userObject instanceof LotusFile)) {
            return false;
        }

        String fullPath = ((LotusFile) userObject).getFullPath();

        if (ObcLog.debug) {
            System.out.println("[UI] In JLotusTreeExplorer.LotusExplorerTreeNode.isFiltered()");
            System.out.println("LotusFile full path: " + fullPath);
        }

        try {
            // Any exception is reported as not filtered.
            return provider.isAccessible(new File(fullPath));
        } catch (Exception e) {
            return false;
        }
    }

    protected void populate() {
        if (getFileCount() <= 0) {
            return;
        }

        // sortFiles puts directories first, so stopping at the first non-directory inserts every
        // directory and no files.
        for (int i = 0; i < childFiles.length && childFiles[i].isDir(); i++) {
            add(createChild(childFiles[i], true));
        }
    }

    /**
     * Retrieves list of files contained in this directory.
     *
     * @return number of files in this directory.
     */
    public int getFileCount() {
        // Lists lazily on first call. Returns 0 when the listing failed or this node is not a
        // directory.
        loadFiles();
        if (childFiles == null) {
            return 0;
        }
        return childFiles.length;
    }

    protected synchronized void loadFiles() {
        if (filesLoaded) {
            return;
        }

        if (userObject instanceof LotusFile) {
            try {
                // Any Throwable leaves childFiles null, and since filesLoaded is still set, the
                // listing is not retried.
                childFiles = listLotusFiles();
            } catch (Throwable t) {
            }
        }

        if (childFiles != null) {
            // Sorting also drops null entries, so the array may shrink.
            childFiles = sortFiles(childFiles);
        }

        filesLoaded = true;
    }

    /**
     * Returns a list of Lotus files contained under this node if any.
     *
     * @return a list of Lotus files under this node if any.
     */
    protected LotusFile[] listLotusFiles() {
        if (ObcLog.debug) {
            System.out.println("[UI - pre] In JLotusTreeExplorer.LotusExplorerTreeNode.listLotusFiles()");
        }

        // Non-directories have no children, so null is returned.
        if (userObject == null || !(userObject instanceof LotusFile) || !isDirectoryObject(userObject)) {
            return null;
        }

        LotusFile lotusFile = (LotusFile) userObject;
        String relativeFilePath = lotusFile.getRelativeFilePath();

        if (ObcLog.debug) {
            System.out.println("[UI] In JLotusTreeExplorer.LotusExplorerTreeNode.listLotusFiles(); call LotusBackupManager.listFiles");
            System.out.println("LotusFile full path: " + lotusFile.getFullPath());
            System.out.println("LotusFile relative path: " + relativeFilePath);
        }

        LotusFile[] lotusFiles = explorer.backupManager.listFiles(relativeFilePath);

        // Filter paths missing from the real listing are added as LotusPathFile entries so that
        // selected items stay reachable.
        if (filterPaths != null) {
            ArrayList existings = new ArrayList();
            for (int i = 0; i < lotusFiles.length; i++) {
                existings.add(lotusFiles[i]);
            }

            for (int i = 0; i < filterPaths.size(); i++) {
                Object item = filterPaths.get(i);
                if (item instanceof String) {
                    String path = (String) item;
                    if (!JLotusTreeExplorer.containsPath(existings, path)) {
                        String pathPrefix = ((LotusFile) userObject).getRelativeFilePath();

                        // Example: prefix "mail" (length 4) and path "mail\sub\a.nsf". The search
                        // starts at 5, finds the separator at 8, and the path becomes "mail\sub"
                        // with hasChildren true.
                        int pos = path.indexOf(FileOps.getSeparator(path), pathPrefix.length() + 1);
                        if (pos >= 0) {
                            path = path.substring(0, pos);
                        }

                        boolean hasChildren = (pos >= 0);
                        if (!hasChildren) {
                            // Only later filter paths are checked for descendants.
                            for (int j = i + 1; j < filterPaths.size(); j++) {
                                String nextPath = (String) filterPaths.get(j);
                                if (JTreeExplorer.isChildPath(path, nextPath)) {
                                    hasChildren = true;
                                    break;
                                }
                            }
                        }

                        // The truncated relative path is used as the file name below dataRootPath,
                        // so its full path is the root + "\" + that path.
                        LotusFile lotusPathFile = new LotusPathFile(path, explorer.dataRootPath, hasChildren);

                        existings.add(lotusPathFile);
                    }
                }
            }

            // The listing is replaced only when entries were added.
            if (existings.size() > lotusFiles.length) {
                lotusFiles = (LotusFile[]) existings.toArray(new LotusFile[0]);
            }
        }

        return lotusFiles;
    }

    /**
     * Sorts and separates the given array of lotus files into 2 arrays containing
     * directory and non-directory objects only.
     *
     * @param lotusFiles the lotus files to be sorted and separated.
     *
     * @return a sorted array of lotus files.
     */
    protected LotusFile[] sortFiles(LotusFile[] lotusFiles) {
        // Returns directories first, then files, each sorted in the direction set by
        // AppConfig.reverseSort. Null entries are dropped.
        ArrayList directoryList = new ArrayList();
        ArrayList fileList = new ArrayList();
        for (int i = 0; i < lotusFiles.length; i++) {
            LotusFile lotusFile = lotusFiles[i];
            if (lotusFile == null) {
                continue;
            }
            // separate all files and directories
            if (lotusFile.isDir()) {
                directoryList.add(lotusFile);
            } else {
                fileList.add(lotusFile);
            }
        }

        Object[] directoryObjects = directoryList.toArray();
        Object[] fileObjects = fileList.toArray();

        // sort both array individually
        if (AppConfig.reverseSort) {
            ArraySorter.sortDescending(directoryObjects);
            ArraySorter.sortDescending(fileObjects);
        } else {
            ArraySorter.sortAscending(directoryObjects);
            ArraySorter.sortAscending(fileObjects);
        }

        int dirCount = directoryObjects.length;
        int fileCount = fileObjects.length;
        LotusFile[] ret = new LotusFile[dirCount + fileCount];

        // restore the sorted directory files...
        for (int i = 0; i < dirCount; i++) {
            ret[i] = (LotusFile) directoryObjects[i];
        }

        // restore the sorted non-directory files...
        for (int i = 0; i < fileCount; i++) {
            ret[dirCount + i] = (LotusFile) fileObjects[i];
        }

        return ret;
    }

    /**
     * Fill in a list of nodes contained in this directory.
     *
     * @param list  the list to be filled.
     * @param start the start index to be filled.
     * @param size  the number of files to be filled.
     *
     * @return total number of files in this directory.
     */
    protected int collectChildren(Collection list, int start, int size) {
        int count = getFileCount();

        // Example: start 10, size 5 and count 12 add indices 10 and 11. The return value is the
        // total count, not the number added.
        for (int i = start, n = 0; i < count && n < size; i++, n++) {
            list.add(createChild(childFiles[i], false));
        }

        return count;
    }

    protected boolean isDirectoryObject(Object userObject) {
        if (!(userObject instanceof LotusFile)) {
            return false;
        }
        return ((LotusFile) userObject).isDir();
    }

    protected Icon getIcon(Object userObject, boolean expanded) {
        Icon icon = null;

        // Expanded nodes always get the closed-folder icon. Extension icons apply only to
        // collapsed nodes.
        if (expanded) {
            icon = JLotusTreeExplorer.dirClosedIcon;
        } else {
            String name = getFileName2(userObject);
            if (name.endsWith(".box")) {
                icon = JLotusTreeExplorer.boxIcon;
            } else if (name.endsWith(".nsf")) {
                icon = JLotusTreeExplorer.nsfIcon;
            } else if (name.endsWith(".ntf")) {
                icon = JLotusTreeExplorer.ntfIcon;
            }
        }

        // Falls back to the system file icon for the full path.
        if (icon == null && userObject instanceof LotusFile) {
            File file = new File(((LotusFile) userObject).getFullPath());
            icon = IconFactory.getFileIcon(file);
        }

        return icon;
    }

    protected String getFileName2(Object userObject) {
        String fileName = "";

        if (userObject instanceof LotusFile) {
            fileName = ((LotusFile) userObject).getFileName();
        }

        return fileName;
    }

    protected ExplorerNode2 createChild(Object data, boolean expanded) {
        // Each child re-filters the inherited filterPaths against its own relative path.
        return new LotusTreeNode(explorer, data, provider, getIcon(data, expanded), getFileName2(data), expanded, true, getLeafEnabled(), true, filterPaths);
    }
}
