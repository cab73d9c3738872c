/*
 * Builds the backup tree for one bare metal session. backupBaremetal scans the session's baremetal
 * folder with a FileScanner, then scanFiles walks it recursively, making a child node per
 * directory and, through addFileEntry, a ShadowProtectSpfFile entry per readable file. The
 * scanner's entries and rootPath are set up first and read by both helpers, so those helpers
 * depend on that order. Problems such as unreadable or missing paths are reported through the
 * BackupSetEvent instead of thrown.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.SftIndexFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.encryptedio.ShadowProtectBackupSet;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

public class BaremetalFileBackup extends LocalFileTree
{
    private static ObcRes res = ObcConfig.getRes();

    private FileScanner scanner = new FileScanner();
    private String rootPath;
    private ObcConfig obcEnvironment;
    private BackupSet config;

    public BaremetalFileBackup(SftIndexFile job, ObcConfig environment, BackupSet backupSet, BackupSetEvent event) {
        this(job, "", environment, null, event);
        config = backupSet;
    }

    public BaremetalFileBackup(SftIndexFile job, String path, ObcConfig environment, String forkName, BackupSetEvent event) {
        super(job, path, event);
        obcEnvironment = environment;

        if (forkName != null) {
            setForkName(forkName);
        }

        // Checked after the fork name argument, so a node whose path equals the local host name
        // gets this fork name even when another one was passed.
        if (path.equals(SystemInfo.getLocalHostName())) {
           setForkName("SHADOW_PROTECT_NODE_MACHINE");
        }
    }

    public final BaremetalFileBackup backupBaremetal(BackupSet backupSet, long totalSize, ShadowProtectBackupSet fileSum) {
        // Clears a cancellation left from an earlier run; the log listener is attached only for
        // this call and detached in the finally block.
        cancelled = false;
        event.addListener(logListener);

        try {
            BaremetalFileBackup root = new BaremetalFileBackup(getStore(), "ROOT", obcEnvironment, null, event);

            // Scan the bare metal folder of the session and add its files to the tree.
            File baremetalDir = new File(backupSet.getBackupDestination() + File.separator + "baremetal", backupSet.getSessionId());
            // Populates the scanner's entries first; scanFiles and addFileEntry look files up in
            // it via listEntries and getEntry.
            scanner.scan(baremetalDir, totalSize, true);
            // Must be set before scanFiles, which strips this prefix to derive each child
            // directory's relative path.
            rootPath = baremetalDir.getAbsolutePath();

            scanFiles(baremetalDir, root, backupSet, totalSize);
            return root;

        } catch (Exception e) {
            event.fireLogErrorEvent(res.getMessage(e.getMessage()));
            return null;

        } finally {
            event.removeListener(logListener);
        }
    }

    /** Recursively scan the files to be backed up and add to the tree. */
    private final void scanFiles(File f, BackupNode parentNode, BackupSet backupSet, long totalSize) throws IOException {
        if (cancelled) {
            return;
        }

        String fullPath = f.getAbsolutePath();

        // Show the path being processed
        String message = res.formatMessage("BS_GENERAL_MSG_WITH_SYMBOL", res.getMessage("BS_START_READ_LOCAL_FILES"));

        LogEvent logEvent = new LogEvent();
        logEvent.message = message;
        logEvent.detail = fullPath;
        logEvent.level = -1;

        event.fireLogBackupEvent(logEvent);
        // An unreadable file or directory is reported both locally and to the server, and its
        // whole subtree is skipped.
        if (!f.canRead()) {
            String msg = res.formatMessage("BS_ACCESS_DENIED", f.getAbsolutePath());
            event.fireLogWarnEvent(msg);
            event.fireLogServerWarnEvent(msg);
            return;
        }

        if (f.isFile()) // this is a file
        {
            if (ShadowProtectBackupSet.isSpfFile(f)) {
                String relativeImageFilePath = parentNode.getPath();
                String imageFilePath = ShadowProtectBackupSet.getFirstLetter(f);

                // When the parent node's path differs from the image path, the file goes under an
                // image node: one built from the log string of a compressed child with that path
                // if found, otherwise a new node.
                if (!relativeImageFilePath.equals(imageFilePath)) {
                    BaremetalFileBackup imageNode = null;
                    boolean found = false;
                    Iterator itr = parentNode.iterateChildren();

                    while (itr.hasNext()) {
                        FileItem fi1 = (FileItem) itr.next();
                        if (fi1.isCompressed() && fi1.getPath().equals(imageFilePath)) {
                            imageNode = new BaremetalFileBackup(getStore(), fi1.getLogString(), obcEnvironment, ShadowProtectBackupSet.FORMAT_VERSION, event);
                            found = true;
                            break;
                        }
                    }

                    if (found){
                        addFileEntry(f, imageNode, backupSet);
                    } else {
                        // take the parent directory name and append the image file name
                        BaremetalFileBackup newImageNode = new BaremetalFileBackup(getStore(), f.getParentFile().getName() + File.separator + imageFilePath, obcEnvironment, ShadowProtectBackupSet.FORMAT_VERSION, event);
                        // The new node, named after the parent folder plus the image path (folder
                        // img and path p give img/p on Unix), is attached to the parent before the
                        // file is added.
                        parentNode.addDir(newImageNode);
                        addFileEntry(f, newImageNode, backupSet);
                    }
                } else {
                    // image path is same as parent path
                    addFileEntry(f, parentNode, backupSet);
                }
            } else {
                addFileEntry(f, parentNode, backupSet);
            }

        } else if (f.isDirectory()) { // this is a directory
            if (!f.exists()) { // file does not exist
                String errMsg = res.formatMessage("BS_FILE_DOES_NOT_EXIST", fullPath);
                event.fireLogWarnEvent(errMsg);
                event.fireLogServerWarnEvent(errMsg);
                return;
            }

            // Entries come from the scanner; each entry's link file is what gets examined, and
            // entries that are neither file nor directory are skipped.
            for (PathEntry pe : (Collection<PathEntry>) scanner.listEntries(f, totalSize)) {
                File linkFile = pe.getLinkFile();

                if (linkFile.isFile()) {
                    scanFiles(linkFile, parentNode, backupSet, totalSize);
                } else if (linkFile.isDirectory()) {
                    // Path relative to the scanned root: with rootPath /d/baremetal/42 and
                    // directory /d/baremetal/42/C, the +1 drops the separator and yields C before
                    // restoreDrivePath is applied.
                    String childPath = restoreDrivePath(linkFile.getAbsolutePath().substring(rootPath.length()+1));
                    BaremetalFileBackup childNode = new BaremetalFileBackup(getStore(), childPath, obcEnvironment, null, event);
                    parentNode.addDir(childNode);
                    scanFiles(linkFile, childNode, backupSet, totalSize);
                }
            }
        }
    }

    /**
     * Add a file entry to backup node
     *
     * @param f
     * @param parentNode node of current file entry
     * @param backupSet
     * @throws IOException
     */
    private final void addFileEntry(
        File f,
        BackupNode parentNode,
        BackupSet backupSet
    )
        throws IOException
    {
        if (cancelled) {
            return;
        }

        String filePath = f.getAbsolutePath();
        PathEntry entry = scanner.getEntry(filePath);
        String realPath = entry.getOriginalPath();

        if (!f.exists() || !f.isFile()) {
            event.fireLogWarnEvent("File expected");
        }

        if (!f.canRead()) {
            event.fireLogWarnEvent(res.formatMessage("BS_ACCESS_DENIED", realPath));
            event.fireLogServerWarnEvent(res.formatMessage("BS_ACCESS_DENIED", realPath));
            return;
        }

        // path relative to the session folder
        String sessionId = "" + backupSet.getSessionId();

        // Takes everything after the first occurrence of the session id in the path, e.g.
        // /d/baremetal/42/C/a.spf with session 42 gives /C/a.spf, and the leading separator is
        // then stripped to C/a.spf.
        String childPath = realPath.substring(realPath.indexOf(sessionId) + sessionId.length());
        if (childPath.startsWith(File.separator)) {
            childPath = childPath.substring(1);
        }
        String restoreLogicalPath = restoreDrivePath(childPath);

        String fileDigest = ShadowProtectBackupSet.getFirstLetter(f);

        // A non-null value from getFirstLetter is inserted as a folder between parent and name,
        // e.g. C/a.spf with value v becomes C/v/a.spf.
        if (fileDigest != null) {
            File f1 = new File(restoreLogicalPath);
            restoreLogicalPath = f1.getParent() + File.separator + fileDigest + File.separator + f1.getName();
        }

        ShadowProtectSpfFile file = new ShadowProtectSpfFile(f, restoreLogicalPath);
        parentNode.addFile(file);
    }
}
