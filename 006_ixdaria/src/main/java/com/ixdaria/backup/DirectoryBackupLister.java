/*
 * Lists the files under a per-session folder in the backup set's output directory and adds each
 * one to a TempStore as a BackupFileLocal keyed "Current". The constructor resolves the canonical
 * root folder and its path before any listing runs. loadLocalFiles scans with FileScanner up to
 * the given limit, strips the root from each absolute path and rewrites the "__"/"X_" markers
 * through toWindowsPath. Subclasses reshape this flow by overriding loadRoot, loadLocalFiles,
 * toRelativePath, acceptFile or convertFileToBackupFile.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.FileScanner;
import com.ixdaria.afc.util.VersionedFile;
import com.ixdaria.obc.core.AppLog;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

public class DirectoryBackupLister extends FileBackupLister
{
    /**
     * Passed to FileScanner.scan as its limit on every listing.
     */
    protected long limit;
    protected FileScanner fileScanner = new FileScanner();
    protected String rootPath;
    protected File rootFolder;
    protected boolean fullMode = true;

    public DirectoryBackupLister(ObcRes resources, BackupSet backupSet , BackupSetEvent event, long limit, boolean fullMode) throws IOException
    {
        // Passes no shadow copy and nativeMode false, so the inherited resolveLocalPath takes its
        // plain branch.
        super(null, resources, backupSet, event, false);
        // rootPath must be set after initRootFolder, because toRelativePath cuts rootPath.length()
        // + 1 characters from every scanned path.
        initRootFolder();
        rootPath = rootFolder.getAbsolutePath();
        this.limit = limit;
        this.fullMode = fullMode;
    }

    protected void loadRoot(SelectionEvaluator evaluator, TempStore list)
    {
        loadLocalFiles(evaluator, rootPath, rootPath, list);
    }

    protected void loadLocalFiles(SelectionEvaluator evaluator, String pathToList, String currentShadowPath, TempStore list)
    {
        File rootFolder = new File(pathToList);
        Iterator iterator = fileScanner.scan(rootFolder, limit).iterator();

        while (iterator.hasNext()) {
            // Flushes the store on every 4096th visit, when the low 12 bits are zero; visitCount
            // is inherited and keeps counting across calls.
            if (((++visitCount) & 0xFFF) == 0) {
                list.flush();
            }

            VersionedFile scannedFile = (VersionedFile) iterator.next();
            File file = scannedFile.getFile();
            // Directories bypass acceptFile, so only regular files can be filtered out.
            if (file.isFile() && !acceptFile(file)) {
                continue;
            }

            // Example: with rootPath "/out/S1", the file "/out/S1/C_/data/a.txt" becomes
            // "C_/data/a.txt" and then "C:/data/a.txt".
            BackupFileLocal target_bf = convertFileToBackupFile(file, toWindowsPath(toRelativePath(file.getAbsolutePath())));
            list.add(new BackupFileKey("Current", target_bf), target_bf);
        }
    }

    protected void initRootFolder() throws IOException
    {
        // The session id names a subfolder of the output directory; getCanonicalFile can throw
        // IOException, which the constructor passes on.
        rootFolder = new File(backupSet.getOutputDir(), backupSet.getSessionId()).getCanonicalFile();
    }

    protected String toRelativePath(String volume)
    {
        // Assumes volume starts with rootPath plus one separator, e.g. "/out/S1/C_/x" gives
        // "C_/x"; a string shorter than rootPath plus one character throws
        // StringIndexOutOfBoundsException.
        return volume.substring(rootPath.length() + 1);
    }

    // "__" marks a UNC prefix and "X_" a drive letter in the stored path
    protected String toWindowsPath(String path)
    {
        if (path == null) {
            return null;
        }
        String volume = path;
        if (volume.startsWith("__")) {
            // "__srv/share" becomes two backslashes followed by "srv/share".
            volume = "\\\\" + volume.substring(2);
        }
        if (volume.length() > 1) {
            // Only the second character is tested, so "C_/data" becomes "C:/data"; a converted UNC
            // prefix has a backslash there and is left alone.
            if (volume.charAt(1) == '_') volume = volume.substring(0, 1) + ":" + volume.substring(2);
        }
        // A bare drive such as "C_" becomes "C:" and then gets a trailing backslash, so drive
        // roots end with a separator.
        if (volume.endsWith(":")) {
            volume += "\\";
        }
        path = volume;
        return path;
    }

    protected BackupFileLocal convertFileToBackupFile(File file, String pathName)
    {
        String sType = null;
        sType = file.isDirectory() ? "T" : "F";
        AppLog.log("convertFileToBackupFile sType ", sType);
        long lastModTime = file.lastModified();
        long length = file.length();
        String attr = "";
        long actualSize = file.length();
        String fs_type = "";
        int sourceType = 0;
        // Source type is 0 for directories and 2 otherwise; the link flag is fixed at 1 and both
        // link targets are empty.
        if (!file.isDirectory()) sourceType = 2;
        String realPath = "";
        String unixRealPath = "";
        int linkType = 1;

        BackupFileLocal target_bf = new BackupFileLocal(sType, "", pathName,
                                                        Long.toString(lastModTime), -1,
                                                        "", false, "", length, length, "",
                                                        -1, -1, "", "", "", "", "",
                                                        "", "", attr, fs_type, Long.toString(actualSize),
                                                        "", file.getAbsolutePath());

        target_bf.setSourceType((byte) sourceType);
        target_bf.setLinkTarget(realPath);
        target_bf.setResolvedLinkTarget(unixRealPath);
        target_bf.setLinkFlag((byte) linkType);

        // Only for backup sets whose type is the Exchange string, the fs type becomes "2007" or
        // empty depending on ExchangeInfo.is2007.
        if ("Microsoft Exchange Server".equals(backupSet.getBackupType())) {
            target_bf.setFsType(ExchangeInfo.is2007 ? "2007" : "");
        }

        AppLog.log("convertFileToBackupFile ", target_bf.toString());
        return target_bf;
    }

    /**
     * Hook for subclasses; the base class accepts every file.
     */
    protected boolean acceptFile(File file)
    {
        return true;
    }
}
