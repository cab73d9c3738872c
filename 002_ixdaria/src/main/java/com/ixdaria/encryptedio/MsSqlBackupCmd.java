/*
 * Runs a roll-forward backup for an SQL Server backup set. The constructor sets the roll-forward
 * time from the session name and creates the manager that onStart uses to empty the set's working
 * folder. The request-side task from createFileBackupTask is passed into the upload task, and a
 * directory-based worker reads the files using that roll-forward time. The server is told when the
 * session starts and ends; a rejected start interrupts the run, and a successful end report stores
 * the last backup time and saves the index.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.rpc.EndBackup;
import com.ixdaria.obc.core.bset.rpc.MsSqlStartRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

public class MsSqlBackupCmd extends RollForwardBackupTask
{
    /**
     * Created in the constructor, so it exists before onStart runs.
     */
    private SQLServerBackupManager sqlServerHelper;

    /**
     * Initializes a <CODE>MsSqlBackupCmd</CODE> object instance.
     *
     * @param context <CODE>BackupContext</CODE> object that contains the backup context information.
     * @param backupSetId The backup set this backup belongs to.
     * @param sessionName The session name for this backup.
     * @param backupType The type of the backup set.
     * @param event <CODE>BackupSetEvent</CODE> object used to fire the log event.
     * @param localBackupDirPath The local backup directory.
     * @throws SQLServerExpt.SQLServerNotInstalled
     * @throws SQLServerExpt.UnableToLoadLibrary
     * @throws IOException
     */
    public MsSqlBackupCmd(BackupContext context, String backupSetId, String sessionName,
                          String backupType, BackupSetEvent event, String localBackupDirPath)
        throws SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary, IOException
    {
        this(context, backupSetId, sessionName, backupType, event, localBackupDirPath, false);
    }

    public MsSqlBackupCmd(BackupContext context, String backupSetId, String sessionName,
                          String backupType, BackupSetEvent event, String localBackupDirPath, boolean isRecursiveCall)
        throws SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary, IOException
    {
        super(context, backupSetId, sessionName, backupType, event, localBackupDirPath);
        // The session name is read with the pattern yyyy-MM-dd-HH-mm-ss.
        Date d = DateFormatter.parse(sessionName, "yyyy-MM-dd-HH-mm-ss");
        // If the name does not parse, the roll-forward time falls back to the construction time;
        // createWorker passes this value on.
        rollForwardTime = d == null ? System.currentTimeMillis() : d.getTime();

        sqlServerHelper = new SQLServerBackupManager(event);
    }

    protected void onStart()
    {
        // The folder is named after the backup set, under the backup directory.
        File backupPath = new File(backupSet.getBackupDir(), backupSet.getName());
        try
        {
            // Any failure while cleaning propagates out of onStart.
            sqlServerHelper.cleanDirectory(backupPath.getAbsolutePath());
        }
        catch (Exception e)
        {
            throw e;
        }

    }

    protected void createFileBackupTask()
    {
        // Built here so that createUploadTask can reuse it.
        fileBackupTask = new SQLServerRpcFileClasses(event, backupSet, sessionName, rateLimiter, runInfo, context, backupMode);
    }

    protected void createUploadTask(boolean localBackupEnabled) throws SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary
    {
        // The cast expects the SQLServerRpcFileClasses made by createFileBackupTask, so that
        // method must run first.
        uploadTask = new MSSQLDatabaseFileBackup(context, backupSet, remoteFileTree, event, backupType, (SQLServerRpcFileClasses) fileBackupTask);
    }

    protected void createSeedLoadTask(boolean seedLoad) throws SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary
    {
        // localBackupTask is passed on without a cast.
        seedLoadTask = new MSSQLDatabaseFlaggedFileBackup(context, backupSet, localFileTree, event, backupType, seedLoad, offsiteEnabled, localBackupTask);
    }

    protected void sendStartRequest()
    {
        // A cancelled run sends no start request.
        if (cancelled)
            return;

        try
        {
            ClientCredentials cc = context.getClientCredentials();
            String login = cc.getUserName();
            String passwd = cc.getPassword();
            InputStream ins = new MsSqlStartRequest(login,
                                                      passwd, 
                                                      backupSet.getName(), 
                                                      sessionName, 
                                                      getRpcMode(), 
                                                      runInfo.getRunId(),
                                                      context).send();
            try
            {
                BufferedReader br = new BufferedReader(new InputStreamReader(ins));
                try
                {
                    // Only the first reply line is examined; an empty reply reads as null and
                    // fails the check.
                    String line = br.readLine();
                    // Success requires this exact literal; any other text becomes the exception
                    // message.
                    if (!"<Reply><OK/></Reply>".equals(line))
                    {
                        throw new Exception(line);
                    }
                }
                finally
                {
                    br.close();
                }
            }
            finally
            {
                ins.close();
            }
        }
        catch (Exception e)
        {
            String msg = resource.getMessage("BS_LOG_START_ERROR", e.getMessage());
            // Start failures interrupt the run through the event instead of being thrown.
            event.fireInterruptedBySystemEvent(msg);
        }
    }

    protected void logEndBackup()
    {
        BackupSetSettings setting = context.getBackupSetSettings();
        String address = setting.getUserName();
        String account = setting.getPassword();
        // The backup set ID is sent in the backup set name position.
        String backupSetName = backupSet.getId();

        try
        {
            EndBackup.MSSQL end = new EndBackup.MSSQL(address,
                                                account,
                                                backupSetName,
                                                sessionName, 
                                                runInfo.getRunId(),
                                                stopMessageKey,
                                                context);
            // If this throws, the time update and index save are skipped and only the error is
            // logged.
            end.log(event);

            // Runs only if end.log succeeded; the time stored is the current clock, not
            // stopMessageKey.
            backupSet.setLastBackupTime(System.currentTimeMillis());
            saveIndexFile(context);
        }
        catch (Exception e)
        {
            event.fireLogErrorEvent(e.getMessage());
        }

        // Fired whatever the outcome of the end report.
        event.fireLogEndLocalEvent(stopMessageKey);
    }

    protected void onPrepare()
    {
        try
        {
            // Preparation fails with a localized message when local copy is not supported, thrown
            // through rethrow.
            if (!supportsLocalCopy())
            {
                throw new Exception(resource.getMessage("BS_MSSQL_MODULE_NOT_ENABLED"));
            }
        }
        catch (Throwable ex)
        {
            throw rethrow(ex);
        }
    }
    
    /**
     * @return true if local copy is supported
     *         otherwise false
     */
    protected boolean supportsLocalCopy()
    {
        // Needs both a licensed context and the SQL Server option enabled.
        return context.isLicensed() && context.getBackupSetSettings().isSqlServerEnabled();
    }
    
    protected BackupFileSource createWorker() throws IOException
    {
        // Passes the roll-forward time set in the constructor and the local-copy support flag.
        return new DirectoryFileSource(resource, backupSet, event, rollForwardTime, supportsLocalCopy());
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // T is inferred as an unchecked type at the call site, so any Throwable passes the
        // compiler; the method never returns, and its return type only lets callers write throw
        // rethrow(ex).
        throw (T) thrown;
    }
}
