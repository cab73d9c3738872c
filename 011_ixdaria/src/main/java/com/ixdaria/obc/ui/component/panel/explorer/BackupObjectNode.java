/*
 * Tree node for entries inside a backup, which lists its children through DecryptListCmd using the
 * node's BackupJobContext session. collectFilteredNodes chooses the query: a node holding a
 * BackupFile lists that entry's folder, while a node without one lists from path "" only when it
 * is remote. Each listed BackupFile is given this node's entry as parent and wrapped with
 * createChild. The static listDirectory methods return a whole folder listing instead of a page. A
 * failure inside a listing call is printed and becomes null or 0.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.vmhost.BackupJobContext;
import com.ixdaria.vmhost.BackupPathCollector;
import com.ixdaria.vmhost.DecryptListCmd;
import com.ixdaria.vmhost.FileFilter2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

public class BackupObjectNode extends FileObjectNode {

    public BackupObjectNode() {
        super();
    }

    public BackupObjectNode(BackupFile file) {
        super(file);
    }
    
    public BackupObjectNode(BackupFile file, BackupJobContext l, String fullPath) {
        super(file, l, fullPath);
    }

    public BackupObjectNode(BackupFile file, BackupJobContext l, Icon icon, String text, boolean folder, boolean enabled, boolean visible) {
        super(file, l, icon, text, folder, enabled, visible);
    }

    public BackupObjectNode(BackupFile file, BackupJobContext l, Icon icon, String text, boolean folder, boolean enabled, boolean visible, boolean expandable) {
        super(file, l, icon, text, folder, enabled, visible, expandable);
    }

    /**
     * Returns null when the session is not a BackupJobContext; the new node gets this node's full
     * path as its parent path, or "" when this node holds no BackupFile.
     */
    protected FileObjectNode createFileNode(BackupFile file) {
        String path = "";
        if (!(this.session instanceof BackupJobContext)) {
            return null;
        }
        if (this.userObject instanceof BackupFile) {
            path = ((BackupFile)this.userObject).getFullPath();
        }
        return new BackupObjectNode(file, (BackupJobContext)this.session, path);
    }

    public int collectNodes(Collection nodes, int offset, int length) {
        return collectFilteredNodes(nodes, offset, length, null);
    }

    /**
     * <pre>
     *</pre>
     * @param nodes
     * @param offset
     * @param length
     * @param filter
     * @return
     */
    public int collectFilteredNodes(Collection nodes, int offset, int length, FileFilter2 filter) {
        // Offset and length must each be positive or -1. A value of 0 or below -1, or a null
        // collection, returns 0 and adds nothing; for example offset 0 with length 10 returns 0.
        if (nodes == null || offset == 0 || offset < -1 || length == 0 || length < -1) {
            return 0;
        }

        int count = 0;
        List allFiles = new ArrayList();
        if (!(this.userObject instanceof BackupFile)) {
            // Without a BackupFile only a remote node queries. It uses path "" and snapshot "",
            // and queryChildren also passes that snapshot as the backup job.
            if (this.remote) {
                count = queryChildren(this.session, allFiles, "", offset, length, filter, "");
            }
            else {
                return count;
            }
        }
        else {
            count = queryChildren(this.session, allFiles,(BackupFile)this.userObject, offset, length, filter);
        }
        for (int i = 0; i < allFiles.size(); i++) {
            BackupFile file = (BackupFile)allFiles.get(i);
            // Links each listed file to this node's entry before it is wrapped as a child node.
            file.setBfParent((BackupFile)this.userObject);
            nodes.add(createChild(file, false));
        }
        // This is the count reported by the listing call, which may differ from the number of
        // nodes added here.
        return count;
    }

    public Collection listDirectory(final BackupFile target) {
        // Only directories, or entries whose target type is 0, are listed; any other entry gives
        // null.
        if (target != null && (target.isDir() || target.getFileSystemObjectTargetType() == 0)) {
            return listDirectory(this.session, target.getFullPath(), target.getFileSystemObjectTargetCanonicalPath(), target.getFullBackupJob(), target.getInBackupJob());
        }
        return null;
    }

    /**
     * <pre>
     *</pre>
     * @param collector
     * @param fullpath
     * @return
     */
    public static Collection listDirectory(BackupPathCollector collector, String fullpath, String targetRelativePath, String backupJob, String snapshot) {
        if (collector != null && collector instanceof BackupJobContext && fullpath != null) {
            try {
                BackupJobContext l = (BackupJobContext)collector;
                // If the context's own backup job is "", the entry's job is used and "ALL" is
                // passed. Otherwise the context's job and "" are passed. For example, context ""
                // and entry "J" give "J" with "ALL", while context "K" gives "K" with "".
                boolean blank = l.getBackupJob().equals("");
                return DecryptListCmd.listDecryptFiles(l, fullpath, (blank) ? backupJob : l.getBackupJob(), "DIR", targetRelativePath, (blank) ? "ALL" : "", snapshot);
            }
            catch (Throwable t) {
                // Any Throwable, including one from DecryptListCmd, is printed and the method
                // falls through to return null.
                t.printStackTrace();
            }
        }
        return null;
    }

    /**
     * <pre>
     *</pre>
     * @param collector
     * @param addBackupFile
     * @return
     */
    public static Collection listDirectory(final BackupPathCollector collector, final BackupFile addBackupFile) {
        // Applies the same directory-or-type-0 rule as the instance listDirectory, but against the
        // given collector instead of this node's session.
        if (addBackupFile != null && (addBackupFile.isDir() || addBackupFile.getFileSystemObjectTargetType() == 0)) {
            return listDirectory(collector, addBackupFile.getFullPath(),
                                 addBackupFile.getFileSystemObjectTargetCanonicalPath(), addBackupFile.getFullBackupJob(),
                                 addBackupFile.getInBackupJob());
        }
        return null;
    }

    /**
     * <pre>
     *</pre>
     * @param collector
     * @param nodes
     * @param path
     * @param offset
     * @param length
     * @param filter
     * @param backupJob
     * @param snapshot
     * @return
     */
    protected int collectEntries(BackupPathCollector collector, List nodes, String path, int offset, int length, FileFilter2 filter, String targetRelativePath, String backupJob, String snapshot) {
        if (collector != null && collector instanceof BackupJobContext && nodes != null && path != null) {
            try {
                BackupJobContext l = (BackupJobContext)collector ;
                boolean blank = l.getBackupJob().equals("");
                // Uses the same blank-job rule as listDirectory, and always passes "ALL" as the
                // mode before the filter.
                return DecryptListCmd.collectDecryptFiles(l, nodes, path, (blank) ? backupJob : l.getBackupJob(), offset, length, "ALL", filter, targetRelativePath, (blank) ? "ALL" : "", snapshot);
            }
            catch (Throwable t) {
                // Failures are printed and 0 is returned as the count.
                t.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * <pre>
     *</pre>
     * @param collector
     * @param nodes
     * @param offset
     * @param length
     * @param filter
     * @param snapshot
     * @return
     */
    protected int queryChildren(BackupPathCollector collector, List nodes, String path, int offset, int length, FileFilter2 filter, String snapshot) {
        // Passes the snapshot as both the backup job and the snapshot, with "" as the target
        // relative path.
        return collectEntries(collector, nodes, path, offset, length, filter, "", snapshot, snapshot);
    }

    /**
     * <pre>
     *</pre>
     * @param collector
     * @param nodes
     * @param path
     * @param offset
     * @param length
     * @param filter
     * @return
     */
    protected int queryChildren(BackupPathCollector collector, List nodes, BackupFile path, int offset, int length, FileFilter2 filter) {
        // An entry that is neither a directory nor of target type 0 has no children, so 0 is
        // returned without a query.
        if (path != null && (path.isDir() || path.getFileSystemObjectTargetType() == 0)) {
            return collectEntries(collector, nodes, path.getFullPath(), offset, length, filter,
                                  path.getFileSystemObjectTargetCanonicalPath(), path.getFullBackupJob(), path.getInBackupJob());
        }
        return 0;
    }
}
