/*
 * Represents a Windows system backup source in a backup set and recognises system-backup names and
 * paths. Static helpers test a root name or a file name against the fixed system-backup strings
 * and find the single file under a restore node. An instance can be created only on Windows 2008
 * or Vista, and it holds the source path, size and backup set. serializeDrives writes a CSV
 * description of the drive behind each selected path, taking the volume label from a file chooser
 * and the sizes from the shared FileSystemStat.
 */
package com.ixdaria.backup;

import com.ixdaria.ani.fsutil.FileSystemStat;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JFileChooser;

public class WindowsSystemBackup {
    static FileSystemStat fileStat = null;
    private static final ObcRes messages;


    static {
        // If the file system helper cannot be obtained, it stays null and drive sizes are then
        // reported as zero.
        try {
            fileStat = FileSystemStat.getInstance();
        } catch (Exception e) {
        }
        messages = ObcConfig.getRes();
    }

    private final static ObcRes resources = ObcConfig.getRes();
    private FileScanner helper = new FileScanner();
    private int count = 0;

    private String path;

    private BackupSet backupSet;

    protected long size;

    private JFileChooser fileChooser;

    /**
     * True only when the root is the system backup root and the file's name starts with the system
     * backup prefix.
     */
    public static final boolean isSystemBackupDir(String rootPath, File file) {
        if (isSystemBackupName(rootPath)) {
            return isSystemBackupFileName(file);
        }
        return false;
    }

    public static final boolean isSystemBackupName(String rootPath) {
        return "Microsoft Windows System Backup" // $NON-NLS-1$
            .equals(rootPath);
    }

    public static final boolean isSystemBackupPath(String path) {
        return isSystemBackupFileName(new File(path));
    }

    private static final boolean isSystemBackupFileName(File file) {
        String name = file.getName();

        return name.startsWith("Microsoft_Windows_System_Backup"); // $NON-NLS-1$
    }

    public static final String findSystemBackupFile(RestoreNode node, String rootPath) {
        if (isSystemBackupName(rootPath)) {
            // Only a node holding exactly one file child yields a result.
            Iterator itr = node.childIterator();
            int noc = 0;
            RestoreResponseHandlerBase handler = null;
            while (itr.hasNext()) {
                ++noc;
                handler = (RestoreResponseHandlerBase) itr.next();
            }
            // handler cannot be null here because noc is 1; the short-circuit keeps a node with no
            // children from reaching isFile.
            if (noc == 1 && handler.isFile()) {
                return (handler.getPath());
            }
        }
        return (null);
    }

    public WindowsSystemBackup(String path, long size, BackupSet bset)
            throws Win2008OnlyException {
        // Any other Windows version, and any non-Windows system, gets Win2008OnlyException.
        if (!SystemInfo.isWindows2008 && !SystemInfo.isWindowsVista) {
            throw (new Win2008OnlyException(messages
                    .getString("BS_MSWIN_SYSTEM_OS_NOT_SUPPORTED")));
        }

        this.path = path;
        this.size = size;
        this.backupSet = bset;
        this.fileChooser = null;

        // If a file chooser cannot be created, fileChooser stays null and describeDrive uses the
        // drive root path, such as C:\, as the volume name.
        try {
            fileChooser = new JFileChooser();
        } catch (Throwable t) {
        }
    }

    public final void setStamp(long stamp) {
        // Intentionally empty.
    }


    public final String getPath() {
        return (path);
    }

    public final String getRootPath() {
        return (path);
    }

    /**
     * Strips one trailing separator, so C:\Backup\ becomes C:\Backup.
     */
    public final String getPathWithoutSeparator() {
        if (path.endsWith(File.separator)) {
            return (path.substring(0, path.length() - 1));
        } else {
            return (path);
        }
    }

    public final String getBackupName() {
        return new StringBuffer().append("Microsoft_Windows_System_Backup").append("").toString(); // $NON-NLS-1$
    }

    /**
     * Each selected path is cut down to its drive letter and described as a nested CSV line, and
     * that line becomes one field of the outer CSV. A drive reached through several selected paths
     * is described once for each path.
     */
    public final String serializeDrives() {
        StringWriter writer = new StringWriter();
        BufferedWriter bufWriter = new BufferedWriter(writer, 8192);
        CsvWriter csvWriter = new CsvWriter(bufWriter);

        // Gets all selected paths in backup set.
        ArrayList paths = backupSet.getSelectedPaths();

        // Only retrieves the drive info for those selected paths.
        for (int i = 0; i < paths.size(); i++) {
            String path = (String) paths.get(i);
            String drive = trimDrive(path);

            String desc = describeDrive(drive);

            csvWriter.writeField(desc);
        }

        try {
            csvWriter.close();
        } catch (Exception e) {
        }

        return (writer.getBuffer().toString());
    }

    /**
     * Produces a CSV line of drive letter, volume name, total bytes and used bytes, where used is
     * total minus free space.
     */
    private final String describeDrive(String drive) {
        StringWriter strWriter = new StringWriter();
        BufferedWriter bufWriter = new BufferedWriter(strWriter, 8192);
        CsvWriter csvWriter = new CsvWriter(bufWriter);
        csvWriter.writeField(drive);

        String path = drive + ":\\";
        File file = new File(path);
        String volName = path;
        String diskSpace = "";
        long total = 0;
        long used = 0;

        if (fileChooser != null) {
            volName = fileChooser.getName(file);

            // Keep only the label part of names such as "Label (C:)".
            int iStartDiskSpace = volName.lastIndexOf("(");
            int iEndDiskSpace = volName.lastIndexOf(")");

            // Exactly two characters between the last parentheses, as in "Data (C:)" with the open
            // parenthesis at 5 and the close at 8, leave "Data". Any other shape, including a name
            // with no parentheses, gives an empty name.
            if ((iEndDiskSpace - iStartDiskSpace) == 3) {
                if (iStartDiskSpace > -1) {
                    try {
                        volName = volName.substring(0, iStartDiskSpace).trim();
                    } catch (Exception e) {
                        volName = "";
                    }
                } else {
                    volName = "";
                }

            } else {
                volName = "";
            }
        }

        // If a size query fails, total and used stay at zero.
        if (fileStat != null) {
            try {
                total = fileStat.getTotalSpace(path);
                used = total - fileStat.getFreeSpace(path);
            } catch (Exception e1) {
            }
        }

        csvWriter.writeField(volName);
        csvWriter.writeField(Long.toString(total));
        csvWriter.writeField(Long.toString(used));

        try {
            csvWriter.close();
        } catch (Exception e) {
        }

        return (strWriter.getBuffer().toString());
    }

    /**
     * Removes a trailing separator and then a trailing colon, so both C:\ and C: become C.
     */
    private final String trimDrive(String drive) {
        if (drive.endsWith(File.separator)) {
            drive = drive.substring(0, drive.length() - 1);
        }
        if (drive.endsWith(":")) // $NON-NLS-1$
        {
            drive = drive.substring(0, drive.length() - 1);
        }
        return drive;
    }

    public final String getImageBackupPath() {
        String sep = ""; // $NON-NLS-1$
        // Adds a separator only when path does not already end with one, so that exactly one
        // separator comes before WindowsImageBackup.
        if (!path.endsWith(File.separator)) {
            sep = File.separator;
        }
        return path + sep + "WindowsImageBackup"; // $NON-NLS-1$
    }

    /**
     * Keeps the absolute path up to and including its first separator, so C:\Data\file gives
     * C:\WindowsImageBackup; returns null when the path has no separator.
     */
    public static final File getImageBackupDir(File file) {
        String path = file.getAbsolutePath();
        int offset = path.indexOf(File.separator);

        if (offset > -1) {
            File imageFile = new File(path.substring(0, offset + 1)
                    + "WindowsImageBackup"); // $NON-NLS-1$

            return (imageFile);
        } else {
            return (null);
        }
    }
}
