package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.obc.FilterRule;
import com.ixdaria.afc.event.BackupEventListener;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.VersionedFile;
import com.ixdaria.afc.util.TempPathHelper;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.AppLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Walks the Domino data directory, copying plain files and logging database files into timestamped
 * temp paths in the work area, then spools archived transaction logs. Cancellation is checked
 * between steps through a flag of this instance.
 */
public class DominoBackupManager extends BaseBackupTask2
{
    public static final String DOMINO_DATA_DIR = "Lotus Domino" + File.separator + "Data";
    public static final String LOTUS_DATA_DIR_NAME = DOMINO_DATA_DIR;
    /**
     * Lower-case extensions that mark a Domino database. isDatabaseExtension lower-cases its input
     * before comparing, so case in file names does not matter.
     */
    public static final String[] DB_EXTENSIONS = {"box", "nsf", "ntf"};
    public static final List DB_EXTENSION_LIST = Arrays.asList(DB_EXTENSIONS);

    // event listener to allow for cancelling of backup
    private BackupEventListener listener = new DominoBackupListener(this);
    /**
     * Set by this instance's listener, so a stop event cancels only this run. runBackup resets it
     * at its start, since it stays true after a cancelled run.
     */
    private volatile boolean cancelled = false;

    // initialize file paths (that shouldn't change and is used by all classes)
    protected String iniPath = "";
    /**
     * This is the absolute path reported by the Domino manager. dataDirRoot and transLogBackupDir
     * are the same directories mapped through toBackupDir.
     */
    protected String dataDir = "";
    protected String dataDirRoot = "";
    protected String transLogDir = "";
    protected String transLogBackupDir = "";

    // backup time
    protected long backupTime;

    private BackupSetEvent backupSetEvent;
    private BackupSet backupSettings;
    private TempPathHelper tempPathHelper = new TempPathHelper();

    private LotusBackupManager dominoManager;
    /**
     * Maps directory links read from .dir files to their targets. It is filled while backupDir
     * walks the tree, so only links in directories already visited can be resolved.
     */
    private DirLinkMap dirLinks;

    /**
     * The Domino manager is obtained here, so a failure to reach it surfaces as LotusExpt from
     * construction rather than from runBackup.
     */
    public DominoBackupManager(String task, long timeStamp, String iniPath, BackupSet sign, BackupSetEvent evt, AppContext appContext) throws LotusExpt
    {
        super(task);

        backupSetEvent = evt;
        backupTime = timeStamp;
        this.iniPath = iniPath;
        backupSettings = sign;
        dominoManager = LotusBackupManager.getDominoManager(sign.getEncodingName(), appContext.getHomeDir().getAbsolutePath());
        dataDir = dominoManager.getDataDir();
        dataDirRoot = toBackupDir(dataDir);

        transLogDir = getTransactionLogDir();
        transLogBackupDir = toBackupDir(transLogDir);

        dirLinks = new DirLinkMap();
    }

    /**
     * Purges temp files under the temp directory by timeStamp. It does nothing when no temp
     * directory is set or the setting is empty.
     */
    public void purgeTempFiles(long timeStamp)
    {
        String rootTempDir = getTempDir();
        if(rootTempDir == null || "".equals(rootTempDir)) return;
        FileOps.purge(new File(rootTempDir), timeStamp, false);
    }

    /**
     * With fileBackupOnly, the ini file and the data directory tree are backed up before the
     * transaction logs. Otherwise only the logs are spooled. An IOException from the ini copy
     * becomes BackupException2, while errors on single files are only logged.
     */
    public void runBackup(boolean fileBackupOnly) throws BackupException2
    {
        cancelled = false;

        // always add listener for cancelling of backup
        backupSetEvent.addListener(listener);

        try
        {
            if (fileBackupOnly)
            {
                // first backup the domino ini
                backupIni();

                String msg = messages.getMessage("BS_LOTUS_DOMINO_BACKUP_UPDATED_START", getTaskName());
                backupSetEvent.fireLogInfoEvent(msg);
                LogBackupEvent errorEvt = new LogBackupEvent();
                errorEvt.message = msg;
                errorEvt.detail = "";
                errorEvt.type = -1;
                backupSetEvent.fireLogBackupEvent(errorEvt);

                backupSetEvent.fireLogLocalInfoEvent(msg);

                // now backup all directories
                backupDir(new String(""), fileBackupOnly);

                msg = messages.getMessage("BS_LOTUS_DOMINO_BACKUP_UPDATED_END");
                backupSetEvent.fireLogInfoEvent(msg);
                errorEvt = new LogBackupEvent();
                errorEvt.message = msg;
                errorEvt.detail = "";
                errorEvt.type = -1;
                backupSetEvent.fireLogBackupEvent(errorEvt);

                backupSetEvent.fireLogLocalInfoEvent(msg);
            }

            // then backup all transaction logs (new logs)
            backupTransactionLogs(fileBackupOnly);
        }
        catch(IOException ioe) 
        {
            throw new BackupException2(ioe.getMessage(), ioe);
        }
        finally
        {
            // always remove this listener (frees resource if not used in future backups)
            backupSetEvent.removeListener(listener);
        }
    }

    // backup all files in the root directory and all its subdirectories
    public void backupDir(String rootDir, boolean fileBackupOnly)
    {
        // do not process further if job was cancelled
        if(cancelled) return;

        // do not process further if directory is transaction log directory (as the
        // transaction logs are backed up separately)
        if(isTransactionLogDir(rootDir)) return;

        // Selection rules are keyed by a path under the "Lotus Domino/Data" prefix. For example,
        // rootDir "mail" gives "Lotus Domino\Data\mail" with a backslash separator.
        String fullRelPath = DOMINO_DATA_DIR;
        if (!"".equals(rootDir))
        {
            fullRelPath = new StringBuffer().append(fullRelPath).append(File.separator).append(rootDir).toString();
        }
        // The trailing separator is trimmed so the join adds exactly one. For example, dataDir
        // "C:\Domino\Data\" with rootDir "mail" gives "C:\Domino\Data\mail", and an empty rootDir
        // gives "C:\Domino\Data\".
        String slashDataDir = StringUtil.trimEnd(dataDir, File.separator);
        String fullPath = new StringBuffer().append(slashDataDir).append(rootDir.startsWith(File.separator) ? rootDir : new StringBuffer().append(File.separator).append(rootDir).toString()).toString();
        boolean isFiltered = FilterRule.matchesAnyPath(backupSettings.getSelectionFilters(), fullPath);
        // A directory is entered if it is selected, included, or matches a selection filter on its
        // absolute path. Otherwise its whole subtree is skipped.
        boolean isSelected = backupSettings.isSelectedPath(fullRelPath) || backupSettings.isIncludedPath(fullRelPath) || isFiltered ? true : false;

        if (!isSelected)
        {
            return;
        }

        // .dir file used to backup directory links (renamed directories mapped to actual ones) 
        String root = fullPath;
        // If this directory lies under a known link, its .dir file is looked for beside the link
        // target instead.
        String dirPath = dirLinks.resolveLink(root);
        if (!dirPath.equals(""))
        {
            root = dirPath;
        }

        // The link file sits next to the directory with ".dir" appended, e.g. "...\Data\mail.dir"
        // for "...\Data\mail".
        String dirFile = new StringBuffer().append(root).append(".dir").toString();

        File df = new File(dirFile);
        if (df.exists()) 
        {
            try 
            {
                // Only the first line, trimmed, becomes the link target. An empty file adds no
                // link but is still copied below.
                if (df.length() > 0) 
                {
                    BufferedReader br = new BufferedReader(new FileReader(dirFile));
                    String str = br.readLine().trim();
                    br.close();
                    // The link is keyed by the unresolved path, so later lookups of children under
                    // fullPath map to the target.
                    dirLinks.addLink(fullPath, str);
                }
            } catch (IOException e) {
                // A read failure is logged as an error; the .dir file itself is still copied.
                backupSetEvent.fireLogErrorEvent(new StringBuffer().append("[DominoBackupManager.backupDirLink] Unable to read from: ").append(dirFile).append(" Error=").append(e.getMessage()).toString());
            }

            try
            {
                // In backupFile, .dir files skip the selection check and are copied by absolute
                // path.
                backupFile(new LotusFile(dirFile, "", "", 0L, dirFile));
            }
            catch(Exception e)
            {
                backupSetEvent.fireLogErrorEvent(new StringBuffer().append("[DominoBackupManager.backupDirLink] Error=").append(e.getMessage()).toString());
            }
        }

        // For each item in the directory ...
        LotusFile[] files = dominoManager.listFiles(rootDir);
        // A null listing means nothing could be listed, and this branch ends.
        if(files == null) return;

        for(int i = 0; i < files.length; i++)
        {
            // immediately stop processing if backup job was cancelled
            if(cancelled) return;

            try
            {
                // for subdirectory, call backupDir recursively
                if(files[i].isDir())
                {
                    backupDir(files[i].getRelativeFilePath(), fileBackupOnly);
                }

                // backup all non database files to local directory
                else if(isDatabaseFile(files[i]) == false)
                {
                    // The ini file is skipped here because backupIni copies it on its own.
                    if (!files[i].getFullPath().equals(iniPath)) 
                    {
                        backupFile(files[i]);
                    }
                }

                // if we are doing an update backup, we need to log all database files
                else if(fileBackupOnly)
                {
                    // When fileBackupOnly is false, database files are neither copied nor logged
                    // in this walk.
                    backupDb(files[i]);
                }
            }
            catch(Exception e)
            {
                backupSetEvent.fireLogErrorEvent(new StringBuffer().append("[DominoBackupManager.backupDir] Error=").append(e.getMessage()).toString());
            }
        }
    }

    // backup a database file through the Domino manager. There is no returning handler
    // from this call because any error here is logged but does not affect the backup job result.
    protected void backupDb(LotusFile file)
    {
        if (cancelled) return;

        // do not process if file is null or it is a directory
        if(file == null || file.isDir()) return;

        // if path is not within selected path to backup, then skip
        String fullRelPath = new StringBuffer().append(DOMINO_DATA_DIR).append(File.separator).append(file.getRelativeFilePath()).toString();

        // Unlike backupDir, this checks neither included paths nor filters, so a database inside
        // an entered directory can still be skipped.
        if(backupSettings.isSelectedPath(fullRelPath) == false) return;

        // log the database file
        String fullPath = this.toWorkPath(file.getFullPath());
        File parentDirF = new File(fullPath).getParentFile();
        if(parentDirF.exists() == false) FileOps.mkdirs(parentDirF, true);

        String rootFullPath = file.getFullPath();
        // The link-resolved path is used only in log messages; backupDB still receives the
        // relative path.
        String dirPath = dirLinks.resolveLink(file.getFullPath());
        if(!dirPath.equals("")) rootFullPath = dirPath;

        // The temp path carries backupTime, so each run writes its own copy.
        String tempPath = tempPathHelper.getTempPath(fullPath, backupTime);
        File dbTempFile = new File(tempPath);

        String msg = messages.getMessage("BS_LOTUS_DOMINO_START_BACKUP_DB", rootFullPath);
        backupSetEvent.fireLogInfoEvent(msg);
        LogBackupEvent e = new LogBackupEvent();
        e.message = msg;
        e.detail = "";
        e.type = -1;
        backupSetEvent.fireLogBackupEvent(e);
        backupSetEvent.fireLogLocalInfoEvent(msg);

        // Results are string codes. Success and "not logged" are reported as info, and any other
        // code is logged as an error that names the code.
        String result = dominoManager.backupDB(file.getRelativeFilePath(), tempPath, backupTime);
        if ("AFC_LOTUS_SUCCESS".equals(result))
        {
            msg = messages.getMessage("BS_LOTUS_DOMINO_BACKUP_DB_SUCCESS", rootFullPath, getTaskName());
            backupSetEvent.fireLogInfoEvent(msg);
            e = new LogBackupEvent();
            e.message = msg;
            e.detail = "";
            e.type = -1;
            backupSetEvent.fireLogBackupEvent(e);
            backupSetEvent.fireLogLocalInfoEvent(msg);
            backupSetEvent.fireLogServerInfoEvent(msg);
        }
        else if ("AFC_LOTUS_ERR_DB_NOT_LOGGED".equals(result))
        {
            msg = messages.getMessage("BS_LOTUS_DOMINO_BACKUP_DB_NOT_LOGGED", rootFullPath, getTaskName());
            backupSetEvent.fireLogInfoEvent(msg);
            e = new LogBackupEvent();
            e.message = msg;
            e.detail = "";
            e.type = -1;
            backupSetEvent.fireLogBackupEvent(e);
            backupSetEvent.fireLogLocalInfoEvent(msg);
            backupSetEvent.fireLogServerInfoEvent(msg);
        }
        else
        {
            msg = messages.getMessage("BS_LOTUS_DOMINO_BACKUP_DB_UNKNOWN_ERROR", file.getFullPath(), result);
            backupSetEvent.fireLogErrorEvent(msg);
            e = new LogBackupEvent();
            e.message = msg;
            e.detail = "";
            e.type = -1;
            backupSetEvent.fireLogBackupEvent(e);
            backupSetEvent.fireLogLocalErrorEvent(msg);
        }
    }

    /**
     * Copies one non-database file or a .dir file into a timestamped temp path in the work area
     * and logs the outcome. Failures are logged, never thrown.
     */
    protected void backupFile(LotusFile file)
    {
        if (cancelled) return;

        if(file == null || file.isDir()) return;

        // If not .dir file, only backup selected or included files
        if (! file.getFileExtension().toLowerCase().equals("dir"))
        {
            // if path is not within selected path to backup, then skip
            String fullRelPath = new StringBuffer().append(DOMINO_DATA_DIR).append(File.separator).append(file.getRelativeFilePath()).toString();

            if(backupSettings.isSelectedPath(fullRelPath) == false) return;
        }

        // copy this file to its location in the work area
        String fullPath = toWorkPath(file.getFullPath());
        // The modification time is passed on only in the copy by relative path below.
        long modifiedTime = file.getLastModified();

        File parentDirF = new File(fullPath).getParentFile();
        if(parentDirF.exists() == false)
        {
            AppLog.log("DominoBackupManager backupFile", new StringBuffer().append("mkdirs ").append(parentDirF.getAbsolutePath()).toString());
            FileOps.mkdirs(parentDirF, true);
        }

        // get the timestamped temp path
        String rootFullPath = file.getFullPath();
        String tempPath = tempPathHelper.getTempPath(fullPath, backupTime);

        // indicates error / status of copying underlying file
        String result = "";

        // .dir files are copied by absolute path because they may sit beside a link target rather
        // than in the listed tree.
        if (file.getFileExtension().toLowerCase().equals("dir"))
        {
            String msg = messages.getMessage("BS_LOTUS_DOMINO_START_BACKUP_DB", file.getFullPath());
            backupSetEvent.fireLogInfoEvent(msg);

            result = dominoManager.copyFileAbsolute(file.getFullPath(), tempPath);
        }
        else
        {
            // A file under a linked directory is read from the link target. rootFullPath is
            // switched so that messages name the real source.
            String dirPath = dirLinks.resolveLink(file.getFullPath());
            if (!dirPath.equals("")) 
            {
                String msg = messages.getMessage("BS_LOTUS_DOMINO_START_BACKUP_DB", dirPath);
                backupSetEvent.fireLogInfoEvent(msg);

                result = dominoManager.copyFileAbsolute(dirPath, tempPath);
                rootFullPath = dirPath;
            }
            else 
            {
                String msg = messages.getMessage("BS_LOTUS_DOMINO_START_BACKUP_DB", file.getFullPath());
                backupSetEvent.fireLogInfoEvent(msg);

                // Otherwise the file is copied by its path relative to the data directory.
                result = dominoManager.copyFile(file.getRelativeFilePath(), tempPath, modifiedTime);
            }
        }

        if ("AFC_LOTUS_SUCCESS".equals(result))
        {
            String msg = messages.getMessage("BS_LOTUS_DOMINO_COPY_FILE_SUCCESS", rootFullPath, getTaskName());
            backupSetEvent.fireLogInfoEvent(msg);
            LogBackupEvent e = new LogBackupEvent();
            e.message = msg;
            e.detail = "";
            e.type = -1;
            backupSetEvent.fireLogBackupEvent(e);
            backupSetEvent.fireLogLocalInfoEvent(msg);
            backupSetEvent.fireLogServerInfoEvent(msg);
        }
        else
        {
            // getErrorMessage turns the result code into text for the message.
            String msg = messages.getMessage("BS_LOTUS_DOMINO_COPY_FILE_UNKNOWN_ERROR", rootFullPath, getTaskName(), getErrorMessage(result));
            backupSetEvent.fireLogErrorEvent(msg);
            LogBackupEvent e = new LogBackupEvent();
            e.message = msg;
            e.detail = "";
            e.type = -1;
            backupSetEvent.fireLogBackupEvent(e);
            backupSetEvent.fireLogLocalErrorEvent(msg);
        }
    }

    /**
     * Spools archived transaction logs into transLogBackupDir under a name derived from
     * backupTime. This runs on both paths; with fileBackupOnly it first re-stamps existing
     * entries.
     */
    protected void backupTransactionLogs(boolean fileBackupOnly)
    {
        if (fileBackupOnly)
        {
            // first update the time stamps of the existing entries under the transaction log work path
            String fixedLogDir = toWorkPath(getTransactionLogDir());

            File dir = new File(fixedLogDir);

            // Entries listed for backupTime under the work copy of the log directory are
            // re-stamped to backupTime - 1.
            Collection entries = tempPathHelper.listEntries(dir, backupTime);

            Iterator it = entries.iterator();

            while (it.hasNext())
            {
                try 
                {
                    // A failure on one entry is logged, and the remaining entries are still
                    // re-stamped.
                    tempPathHelper.setTempFileTimeStamp(((VersionedFile) it.next()).getPath(), backupTime - 1);
                }
                catch (IOException e) 
                {
                    String msg = e.getMessage();
                    backupSetEvent.fireLogErrorEvent(msg);
                    LogBackupEvent evt = new LogBackupEvent();
                    evt.message = msg;
                    evt.detail = "";
                    evt.type = -1;
                    backupSetEvent.fireLogBackupEvent(evt);
                    backupSetEvent.fireLogLocalErrorEvent(msg);
                }
            }
        }

        // before starting; check to make sure that the copy process wasn't cancelled by user
        if(cancelled) return;

        // mkdir -p transaction logs destination path (if not exists)
        File fTransLogs = new File(transLogBackupDir);
        if(FileOps.exists(fTransLogs) == false)
            FileOps.mkdirs(fTransLogs, true);

        // The spool name comes only from backupTime, so two runs with the same time share a name.
        String spoolFileName = tempPathHelper.getTempFileName(backupTime);

        String msg = messages.getMessage("BS_LOTUS_DOMINO_BACKUP_LOG_START");
        backupSetEvent.fireLogInfoEvent(msg);
        LogBackupEvent e = new LogBackupEvent();
        e.message = msg;
        e.detail = "";
        e.type = -1;
        backupSetEvent.fireLogBackupEvent(e);
        backupSetEvent.fireLogLocalInfoEvent(msg);
        backupSetEvent.fireLogServerInfoEvent(msg);

        // AFC_LOTUS_TRANSLOG_STYLE_ARCHIVE is reported as the server not being in archived log
        // mode. That code and every other failure are only logged.
        String result = dominoManager.spoolArchiveLogs(transLogBackupDir, spoolFileName);
        if ("AFC_LOTUS_SUCCESS".equals(result))
        {
            msg = messages.getMessage("BS_LOTUS_DOMINO_BACKUP_LOG_SUCCESS", transLogBackupDir);
            backupSetEvent.fireLogInfoEvent(msg);
            // The start event object is reused, with every field set again before it is fired.
            e.message = msg;
            e.detail = "";
            e.type = -1;
            backupSetEvent.fireLogBackupEvent(e);
            backupSetEvent.fireLogLocalInfoEvent(msg);
            backupSetEvent.fireLogServerInfoEvent(msg);
        }
        else if ("AFC_LOTUS_TRANSLOG_STYLE_ARCHIVE".equals(result))
        {
            msg = messages.getMessage("BS_LOTUS_DOMINO_NOT_IN_ARCHIVED_LOG_MODE");
            backupSetEvent.fireLogErrorEvent(msg);
            e.message = msg;
            e.detail = "";
            e.type = -1;
            backupSetEvent.fireLogBackupEvent(e);
            backupSetEvent.fireLogLocalErrorEvent(msg);
        }
        else
        {
            msg = messages.getMessage("BS_LOTUS_DOMINO_BACKUP_LOG_FAILURE", getErrorMessage(result));
            backupSetEvent.fireLogErrorEvent(msg);
            e.message = msg;
            e.detail = "";
            e.type = -1;
            backupSetEvent.fireLogBackupEvent(e);
            backupSetEvent.fireLogLocalErrorEvent(msg);
        }
    }

    /**
     * Copies the ini file given at construction into a timestamped path in the work area. Copy
     * errors propagate as IOException and fail runBackup.
     */
    protected void backupIni() throws IOException
    {
        // first, check to make sure that the copy process wasn't cancelled by user
        if(cancelled) return;

        // second, check whether the ini path was ever set
        if("".equals(iniPath)) return;

        // create the full path of where the domino.ini should be copied to
        String newIniPath = toWorkPath(iniPath);

        // log the copy ini progress to the event handler
        String msg = messages.getMessage("BS_LOTUS_DOMINO_BACKUP_INI_START", newIniPath);
        backupSetEvent.fireLogInfoEvent(msg);
        LogBackupEvent e = new LogBackupEvent();
        e.message = msg;
        e.detail = "";
        e.type = -1;
        backupSetEvent.fireLogBackupEvent(e);
        backupSetEvent.fireLogLocalInfoEvent(msg);

        // then, copy ini file to destination
        File fIni = new File(newIniPath).getParentFile();
        if(FileOps.exists(fIni) == false)
        {
            FileOps.mkdirs(fIni, true);
        }

        // get the timestamped temp path
        String tempPath = tempPathHelper.getTempPath(newIniPath, backupTime);

        // now copy the file
        FileOps.copy(iniPath, tempPath);

        msg = messages.getMessage("BS_LOTUS_DOMINO_BACKUP_INI_END");
        backupSetEvent.fireLogInfoEvent(msg);
        e.message = msg;
        e.detail = "";
        e.type = -1;
        backupSetEvent.fireLogBackupEvent(e);
        backupSetEvent.fireLogLocalInfoEvent(msg);

    }

    // returns true if the specified file is a database
    public static boolean isDatabaseFile(LotusFile file)
    {
        // The comparison ignores case, so "Names.NSF" counts as a database.
        return isDatabaseExtension(file.getFileExtension());
    }
    public static boolean isDatabaseExtension(String ext)
    {
        String fileExt = ext.toLowerCase();
        return DB_EXTENSION_LIST.contains(fileExt);
    }

    /**
     * rootDir is taken relative to dataDir, so "" compares the data directory itself. A null
     * rootDir never matches.
     */
    protected boolean isTransactionLogDir(String rootDir)
    {
        if(rootDir == null) return false;

        if((new File(dataDir, rootDir)).equals(new File(transLogDir)))
                        return true;

        return false;
    }

    public String getTransactionLogDir()
    {
        return dominoManager.getTransactionLogDir();
    }

    /**
     * Called by DominoBackupListener. It sets the flag of this instance and returns the given
     * value.
     */
    boolean setCancelled(boolean cancelled)
    {
        this.cancelled = cancelled;
        return cancelled;
    }

}
