/*
 * Scans one stored directory, the set's base directory joined with its directory name, instead of
 * walking selected roots. loadRoot lists that directory through FileUtilHelper against sinceTime.
 * Each kept entry becomes a BackupFile whose path is its relative name mapped back by
 * toOriginalPath, and it is put into the table under a "Current" key. No shadow copy is used, and
 * the root path map stays empty.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.FileUtilHelper;
import com.ixdaria.afc.util.VersionedFile;
import com.ixdaria.obc.core.ObcLog;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

public class DirectoryFileSource extends ShadowCopyFileSource
{
    protected long sinceTime;
    protected FileUtilHelper fileScanner = new FileUtilHelper();
    protected String basePath;
    protected File baseDir;
    protected boolean recursive = true;

    public DirectoryFileSource(ObcRes obcRes,
            BackupSet backupSet,
            BackupSetEvent event,
            long sinceTime,
            boolean recursive) throws IOException
    {
        // The parent constructor calls the empty initRootPaths override. baseDir must be set by
        // initDirectory before basePath can be taken from it.
        super(null, obcRes, backupSet, event, false);
        initDirectory();
        this.basePath = this.baseDir.getAbsolutePath();

        this.sinceTime = sinceTime;
        this.recursive = recursive;
    }

    protected void loadRoot(SourceFileSelector restoreSelector,
            BackupFileBdb currentEntries)
    {
        // The root and the current path are both the base directory. restoreSelector is not
        // consulted in this class.
        loadLocalFiles(restoreSelector, basePath, basePath, currentEntries);
    }

    protected void initRootPaths()
    {
        // root paths are not used
    }

    protected void loadLocalFiles(SourceFileSelector restoreSelector, String root, String curPath,
            BackupFileBdb currentEntries)
    {
        File dir = new File(root);
        Iterator itr = fileScanner.listFiles(dir, sinceTime).iterator();

        while (itr.hasNext())
        {
            // Checkpoints the table once every 4096 entries, because the low twelve bits of the
            // counter are zero at 4096, 8192 and so on.
            if ((++entryCounter & 0xFFF) == 0)
                currentEntries.checkpoint();

            // get child node
            VersionedFile entry = (VersionedFile)itr.next();

            File child = entry.getFile();
            // A file is skipped when acceptFile rejects it or it is not modified since sinceTime.
            // Folders are always kept.
            if ((child.isFile())
                && (!acceptFile(child) || !fileScanner.isModifiedSince(child.getAbsolutePath(), sinceTime)))
                continue;

            // Assumes the child lies under basePath and drops the separator after it. Example:
            // base "/b" and child "/b/c_/x" give "c_/x", which becomes "c:/x".
            String alias = toOriginalPath(toRelativePath(child.getAbsolutePath()));
            if (child.isFile())
            {
                // For files, the alias also goes through fileScanner.parse and only its path part
                // is kept.
                alias = fileScanner.parse(alias).getPath();
            }

            BackupFile file = toBackupFile(child, alias);
            BackupFileKey bfkey = new BackupFileKey("Current", file);
            currentEntries.put(bfkey, file);
        }
    }

    /**
     * Canonicalizing makes basePath the exact prefix of the children's absolute paths that
     * toRelativePath strips.
     */
    protected void initDirectory() throws IOException { baseDir = new File(backupSet.getBaseDirectory(), backupSet.getDirectoryName()).getCanonicalFile(); }

    protected String toRelativePath(String f) { return f.substring(basePath.length() + 1); }

    // maps the stored folder name back to a path ("__" to "\\", "c_" to "c:")
    protected String toOriginalPath(String f)
    {
        String linkPerm = null;
        if (f != null)
        {
            linkPerm = f;
            if (linkPerm.startsWith("__"))
                linkPerm = "\\\\" + linkPerm.substring(2);
            // A bare drive name also gets a trailing backslash, so "c_" ends up as "c:\".
            if (linkPerm.length() > 1 && linkPerm.charAt(1) == '_')
            {
                linkPerm = linkPerm.substring(0, 1) + ":" + linkPerm.substring(2);
            }
            if (linkPerm.endsWith(":"))
            {
                linkPerm = linkPerm + "\\";
            }

        }
        return linkPerm;
    }

    protected BackupFile toBackupFile(File f, String alias)
    {
        String sType = f.isDirectory() ? "T" : "F";
        ObcLog.debug("convertFileToBackupFile sType ", sType);
        long lastModified = f.lastModified();
        long fileLen = f.length();
        String permission = "";
        long actualFileLen = f.length();
        String extent = "";
        // Folders get object type 0 and everything else gets 2. The link target fields stay empty
        // because these entries are never built as links.
        int fileSystemObjectType = (f.isDirectory() == true) ? 0 : 2;
        String fileSystemObjectTargetPath = "";
        String fileSystemObjectTargetCanonicalPath = "";
        int fileSystemObjectTargetType = 1;
        BackupFile newBF = new BackupFile(sType,
            "",
            alias,
            Long.toString(lastModified),
            -1,
            "",
            false,
            "",
            fileLen,
            fileLen,
            "",
            -1,
            -1,
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            permission,
            extent,
            Long.toString(actualFileLen),
            "",
            "",
            f.getAbsolutePath());

        newBF.setFileSystemObjectType((byte)fileSystemObjectType);
        newBF.setFileSystemObjectTargetPath(fileSystemObjectTargetPath);
        newBF.setFileSystemObjectTargetCanonicalPath(fileSystemObjectTargetCanonicalPath);
        newBF.setFileSystemObjectTargetType((byte)fileSystemObjectTargetType);

        // For one set type, the ext type records whether ExchangeBackup is installed.
        if ("Microsoft Exchange Server".equals(backupSet.getType()))
            newBF.setExtType(ExchangeBackup.installed ? "2007" : "");

        ObcLog.debug("convertFileToBackupFile ", newBF.toString());
        return newBF;
    }

    protected boolean acceptFile(File f) { return true; }

    /**
     * The stored directory holds only what the job spooled for the set, so each entry goes up (2).
     */
    public int getExclusionLevel(String path) { return 2; }
}
