/*
 * Finishes a restored directory entry or symbolic link after its data is written. When no restore
 * was needed, a link gets its permissions applied. When entries is supplied, each name it holds is
 * looked up under file and removed for sync, file by file or tree by tree. Each deletion passes
 * through shouldDelete, which checks the backup-set selection via getSyncStatus and asks the user
 * through askDeleteConfirm unless a stored yes-to-all or no-to-all answer applies. Those answers
 * live in the shared session, so they carry over to every later task.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.ConflictAwareTask;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.ManagedTask;
import com.ixdaria.ani.fsutil.FolderIterator;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

/**
 * This task performs the file type sensitive post-restore
 * actions for each file and symbolic link.
 */
public class PostRestoreFileTask
implements ConflictAwareTask, RestoreConstants {
    
    private final RestoreContext session;
    private FileRestoreTask2 request;
    private BackupEntry item;
    private String rootPath;
    private File file;
    private Throwable error;
    private boolean restoreNeeded;
    private BackupFileBdb entries;
    
    public PostRestoreFileTask(RestoreContext session, 
            FileRestoreTask2 request, BackupEntry item,
            String rootPath, File file, boolean restoreNeeded, BackupFileBdb entries) {
        this.session = session;
        this.request = request;
        this.item = item;
        this.rootPath = rootPath;
        this.file = file;
        this.restoreNeeded = restoreNeeded;
        this.entries = entries;
    }
    
    /**
     * A directory qualifies only if it is not deleted, overwriteAll or syncEnabled is on, it has
     * at least one version, and its first version (cast to FileEntry) is selected in the session's
     * backup set.
     */
    public static boolean isEligibleForSync(RestoreContext session, BackupEntry item) {
        if (!item.isDirectory()) {return false;}
        if (item.isDeleted()) {return false;}
        if (!session.overwriteAll && !session.syncEnabled) {return false;}
        if (item.getVersions().isEmpty()) {return false;}

        FileEntry file = (FileEntry) item.getVersions().get(0);
        if (!session.backupSet.isSelected(file)) {return false;}

        return true;
    }
    
    /**
     * Only restore, merge and other post-restore tasks can conflict. For a file item, the other
     * task's name must equal rootPath. For a directory, ancestors of the other name are walked
     * upward starting from its parent, so only tasks strictly below rootPath conflict. Example
     * with rootPath "/a": "/a/b/c" gives parent "/a/b" (still under "/a") and then "/a", which
     * matches, so it returns true. "/x/y" gives "/x", which does not start with "/a", so the walk
     * stops and it returns false.
     */
    public boolean conflictsWith(ManagedTask other) {
        if ((other instanceof RestoreFileTask2) == false && (other instanceof PostRestoreFileTask) == false &&
	    (other instanceof MergeRestoreTask) == false) {
            return false;
        }
        
        String target = "";
        String otherName = ((ConflictAwareTask) other).getName2();
        if (item.isFile()) {
            return rootPath.equals(otherName);
        }
        
        for (target = FileOps.getParentPath(otherName); target != null; target = FileOps.getParentPath(target)) {
            if (target.equals(rootPath)) {
                return true;
            }
            if (!target.startsWith(rootPath) || target.length() < rootPath.length()) {
                break;
            }
        }
        
        return false;
    }
    
    public void cancel() {}
    
    public void run() {
        try {
            if (!restoreNeeded) {
                // An item without a link target that needed no restore skips everything, including
                // the sync deletions below.
                if (item.getLinkTarget() == null || "".equals(item.getLinkTarget())) {
                    return;
                }
                // A missing link is reported as an error and message and ends the task without
                // raising.
                if (!FileOps.exists(file)) {
                    final String msg = "[PostRestoreFileTask.run] " +
                    session.messages.getMessage("BS_FILE_DOES_NOT_EXIST", file);
                    session.ui.onError(msg);
                    session.ui.onMessage(msg, file.getPath(), -1);
                    return;
                }
                
                LinkRestoreInfo lri = new LinkRestoreInfo(item.getParentPath(),
                        file.getAbsolutePath(), item.getLinkTarget());
                RestoreFileTask2.applyPermissions(session, lri, 
                        false, item.getStoredSize(), false, true);
            }
            
            // root is the item's own path, built from its parent path plus a separator and its
            // name. shouldDelete checks selection against this one path for every child removed
            // below it.
            if (entries != null) {
                File entryFile = new File(item.getPath());
                String root = item.getParentPath();
                if (!root.endsWith(File.separator)) {
                    root = root + File.separator;
                }
                root += entryFile.getName();

                Iterator entryIter = entries.iterator();
                while (entryIter.hasNext()) {
                    FileRecord entry = (FileRecord) entryIter.next();
                    FileKey key = (FileKey) entry.getKey();
                    // Each record key names a child of the restored folder; a name that is neither
                    // a file nor a directory on disk is ignored.
                    File toDelte = new File(file, key.getName());
                    if (FileOps.isFile(toDelte)) {
                        deleteForSync(toDelte, root);

                    } else if (FileOps.isDirectory(toDelte)) {
                        deleteTreeForSync(toDelte, root);
                    }
                }
            }                
        } catch (Throwable t) {
            final String msg = "[PostRestoreFileTask.run] Path=" + file + 
            " Throwable= " + t.getMessage();
            session.ui.onError(msg);
            error = t;
        }
    }

    /**
     * Deletes one path if shouldDelete allows it. An IOException, such as a directory that still
     * holds kept children, is reported and swallowed. A RestoreException from the dialog
     * propagates.
     */
    private void deleteForSync(File file, String root)
    throws RestoreException {
        try {
            String path;
            path = file.getAbsolutePath();
            if (shouldDelete(path, root)) {
                java.nio.file.Files.delete(file.toPath());
            }
        } catch (IOException e) {
            session.ui.onError("fail to delete (for sync) " + e.getMessage());
            session.ui.onMessage("fail to delete (for sync)", e.getMessage(), -1);
        }
    }

    /**
     * Removes a tree depth-first, children before the folder, so the folder is empty by the time
     * its own delete runs. A symbolic link is never descended into; only the link itself is
     * offered for deletion. If the user keeps any child, deleting the folder fails and is only
     * reported.
     */
    private void deleteTreeForSync(File treeRoot, String root)
    throws RestoreException {
        File f;
        FolderIterator iter;
        String entryPath;

        if (!FileOps.isLink(treeRoot)) {
            iter = FolderIterator.getInstance(treeRoot.getAbsolutePath(),
                    session.context.isApplet());
            while (iter.hasNext()) {
                entryPath = (String) iter.next();
                f = new File(treeRoot, entryPath);
                if (FileOps.isFile(f)) {
                    deleteForSync(f, root);

                } else if (FileOps.isDirectory(f)) {
                    deleteTreeForSync(f, root);
                }
            }
        }
        deleteForSync(treeRoot, root);
    }

    /**
     * Decides deletion from two remembered answers held in the session. When restoreRoot is empty,
     * a status of -1 (path not selected) uses noPromptChoice. Every other case, including the
     * negative error codes and a non-empty restoreRoot, uses promptChoice. A stored 2 deletes and
     * a stored 4 keeps without asking. Otherwise the dialog result is used, and answers 2 and 4
     * are saved for later items. Any result outside 1 to 4 aborts with a RestoreException. The
     * outcome is reported with the quoted full path.
     */
    private boolean shouldDelete(String fullPath, String relPath)
    throws RestoreException {
        boolean delete = false, checkSelection = true, showSelectionConfirm = true;
        int syncStatus;
        String msg;

        if ("".equals(session.restoreRoot)) {
            syncStatus = getSyncStatus(relPath);
            if (syncStatus == 0) {
                // user selected to backup file/folder
                checkSelection = true;

            } else if (syncStatus == -1) {
                // user de-selected to backup file/folder
                checkSelection = false;

            } else {
                checkSelection = true;
            }
        } else {
            checkSelection = true;
        }

        // Dialog answers: 1 = yes, 2 = yes to all, 3 = no, 4 = no to all
        if (!checkSelection) {
            if (session.noPromptChoice == 4) {
                delete = false;

            } else if (session.noPromptChoice == 2) {
                delete = true;

            } else {
                showSelectionConfirm = false;
                // Ask user for confirmation
                switch (askDeleteConfirm(fullPath, showSelectionConfirm)) {

                case 4:
                    session.noPromptChoice = 4;
                    delete = false;
                    break;

                case 3:
                    delete = false;
                    break;

                case 2:
                    session.noPromptChoice = 2;
                    delete = true;
                    break;

                case 1:
                    delete = true;
                    break;

                default:
                    final String USER_INTERRUPTED = session.messages.getMessage("USER_INTERRUPTED");
                    throw new RestoreException(USER_INTERRUPTED);
                }
            }

        } else {
            if (session.promptChoice == 4) {
                delete = false;

            } else if (session.promptChoice == 2) {
                delete = true;

            } else {
                showSelectionConfirm = true;
                // Ask user for confirmation
                switch (askDeleteConfirm(fullPath, showSelectionConfirm)) {

                case 4:
                    session.promptChoice = 4;
                    delete = false;
                    break;

                case 3:
                    delete = false;
                    break;

                case 2:
                    session.promptChoice = 2;
                    delete = true;
                    break;

                case 1:
                    delete = true;
                    break;

                default:
                    final String USER_INTERRUPTED = session.messages.getMessage("USER_INTERRUPTED");
                    throw new RestoreException(USER_INTERRUPTED);
                }
            }
        }

        msg = "";
        if (delete) {
            msg = session.messages.getMessage("DELETE_FOR_SYNC");
        } else {
            msg = session.messages.getMessage("DELETE_FOR_SYNC_SKIP");
        }
        // The progress line joins the delete or skip text and the quoted path through the
        // central-symbol template.
        msg = session.messages.getMessage(
                "BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
                        msg, (new StringBuffer()).append("\"").append(fullPath).append("\"").toString());
        session.ui.onProgress(msg);
        session.ui.onMessage(msg, "", -1);

        return delete;
    }

    /**
     * For a path that is not selected, it passes message type 2 and the not-selected note as the
     * extra text. Otherwise it passes -1 and an empty extra message. The return value is the raw
     * dialog answer that shouldDelete interprets.
     */
    private int askDeleteConfirm(String name, boolean showSelectionConfirm) {
        int messageType = -1;
        String msgType = "";

        if (!showSelectionConfirm) {
            messageType = 2;
            msgType = session.messages.getMessage("DELETE_FOR_SYNC_NOT_SELECTED");
        }

        return session.showConfirmDialog(
                messageType,
                session.messages.getMessage("CONFIRM_DELETE_DIALOG_TITLE"),
                msgType, // Extra message
                name, // Item name
                session.messages.getMessage("CONFIRM_ASK_DELETE" ) // Question
        );
    }
    
    /**
     * Returns 0 when the path is selected in the backup set from the CDP utility, and -1 when a
     * selection exists but excludes the path. Codes -9 to -6 mean the lookup could not be made,
     * and shouldDelete treats them like a selected path.
     */
    private int getSyncStatus(String fullPath) {
        CdpUtil cdp;
        BackupSet db;

        if (session.context == null) {
            // Not initialized
            return -9;
        }

        cdp = session.context.getCdpUtil();
        if (cdp == null) {
            // CDP utility not available
            return -8;
        }

        final String BS_ID = session.progressMonitor.getBackupSetId();
        if (BS_ID == null) {
            // No backup set id
            return -7;
        }

        db = cdp.getBackupSet(BS_ID);
        if (db == null) {
            // No selection found for the backup set
            return -6;
        }

        if (db.isSelected(fullPath)) {
            // Path is selected
            return 0;
        }
        // Selection found, but path is not selected
        return -1;
    }
    
    public String getName2() {
        return rootPath;
    }
}
