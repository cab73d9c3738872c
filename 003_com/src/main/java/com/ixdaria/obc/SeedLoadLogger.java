/*
 * A job logger whose log for a job lives at dataDir/backupSetName/SeedLoad/jobName.log. The
 * constructor and readLogEntries both resolve this path through resolveLogFile, which on Unix also
 * creates the folder and file if missing. listBackupLogFiles reports the job names found in that
 * folder. startLoggerThread runs this logger on a minimum-priority thread named after the set and
 * job.
 */
package com.ixdaria.obc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SeedLoadLogger extends BaseJobLogger {

    public SeedLoadLogger(String backupSetName, String localJobName, BackupContext jobOwner) {
        super(resolveLogFile(backupSetName, localJobName, jobOwner), backupSetName, localJobName, jobOwner);
    }

    /**
     * Only the Unix branch touches the disk; on other systems the path is just computed. Any
     * failure in creating the folder or file, or in setting permissions, is ignored and the path
     * is still returned.
     */
    protected static final File resolveLogFile(String backupSetName, String localJobName, BackupContext jobOwner) {
        File dir = resolveBackupDir(backupSetName, jobOwner);
        String logFileName = new StringBuffer().append(localJobName).append(".log").toString();
        File logFile = new File(dir, logFileName);

        if (isUnix)
            try {
                // The folder is created, with parents, only when absent, and chmod is waited on so
                // permissions are set before the file is made.
                if (!FileUtil.exists(dir)) {
                    FileUtil.mkdirs(dir, true);
                    String[] cmd = {"/bin/chmod", "-R", "777", dir.getAbsolutePath()};
                    Runtime.getRuntime().exec(cmd).waitFor();
                }

                // Only a newly created file triggers chmod and the 3000 ms sleep, so the first
                // resolve for a new job blocks for at least three seconds. Later calls find the
                // file already there.
                if (!logFile.exists()) {
                    logFile.createNewFile();
                    String[] cmd = {"/bin/chmod", "-R", "666", logFile.getAbsolutePath()};
                    Runtime.getRuntime().exec(cmd).waitFor();

                    Thread.sleep(3000);
                }
            } catch (Exception ignored) {
            }

        return logFile;
    }

    protected static final File resolveBackupDir(String backupSetName, BackupContext jobOwner) {
        File layoutRoot = jobOwner.getDataDir();
        File backupDir = new File(layoutRoot, backupSetName);
        return new File(backupDir, "SeedLoad");
    }

    public final int readLogEntries(Collection entries, int startIndex, int entryCount, String logTypeFilter) throws IOException {
        // The path is resolved again on every read, so on Unix a deleted log is recreated empty
        // before it is parsed.
        File file = resolveLogFile(backupSetName, jobName, jobOwner);
        return parseLogFile(file, entries, startIndex, entryCount, logTypeFilter);
    }

    /**
     * A missing SeedLoad folder gives null from listFiles and an empty list. Every entry in the
     * folder, not only .log files, is passed through removeSuffix.
     */
    public static final List listBackupLogFiles(String backupSetName, BackupContext backupOwner) {
        List fileNames = null;
        File layoutRoot = backupOwner.getDataDir();
        File backupDir = new File(layoutRoot, backupSetName);
        File logRoot = new File(backupDir, "SeedLoad");
        File[] files = logRoot.listFiles();

        if (files == null)
            return new ArrayList(1);

        fileNames = new ArrayList(files.length);
        for (int i = 0; i < files.length; i++)
            fileNames.add(StringUtil.removeSuffix(files[i].getName(), ".log"));

        return fileNames;
    }

    public final void startLoggerThread() {
        // Example name: set "S1" and job "J1" give "[Thread-SeedLoadJobLogger] [S1][J1]".
        String threadName = new StringBuffer().append("[Thread-SeedLoadJobLogger] [").append(backupSetName).append("]").append("[").append(jobName)
                .append("]").toString();
        loggerThread = new Thread(this, threadName);
        loggerThread.setPriority(Thread.MIN_PRIORITY);
        loggerThread.start();
    }
}
