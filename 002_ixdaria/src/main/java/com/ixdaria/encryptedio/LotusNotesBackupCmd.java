package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.FileUtilHelper;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.rpc.EndBackup;
import com.ixdaria.obc.core.bset.rpc.LotusNotesStartRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import com.ixdaria.obc.core.bset.file.RequestGenerator;

/**
 * Runs a Lotus Notes backup set through the roll-forward steps of the parent class. Each create
 * method below supplies the Notes-specific task, and the upload task depends on the generator made
 * by createFileBackupTask.
 */
public class LotusNotesBackupCmd
    extends RollForwardBackupTask
{
    /** used to delete the backup folder of this backup set */
    private FileUtilHelper fileUtilHelper = new FileUtilHelper();

    /**
     * Initializes a <CODE>LotusNotesBackupCmd</CODE> object instance.
     *
     * @param context <CODE>BackupContext</CODE> object that contains the backup context information.
     * @param backupSetId The backup set this backup belongs to.
     * @param sessionName The session name for this backup.
     * @param backupType The type of the backup.
     * @param event <CODE>BackupSetEvent</CODE> object used to fire the log event.
     * @param localBackupDirPath The local backup directory.
     */
    public LotusNotesBackupCmd(BackupContext context, String backupSetId, String sessionName,
                               String backupType, BackupSetEvent event, String localBackupDirPath)
        throws IOException
    {
        this(context, backupSetId, sessionName, backupType, event, localBackupDirPath, false);
    }

    public LotusNotesBackupCmd(BackupContext context, String backupSetId, String sessionName,
                               String backupType, BackupSetEvent event, String localBackupDirPath, boolean isRecursiveCall)
        throws IOException
    {
        super(context, backupSetId, sessionName, backupType, event, localBackupDirPath);
    }

    /**
     * Deletes the folder backupDir/setName when the run starts, so the run begins without that
     * folder's earlier contents.
     */
    protected void onStart()
    {
        // remove the backup directory of this backup set
        String path = new File(backupSet.getBackupDir(), backupSet.getName()).getAbsolutePath();
        File notesTempDir = new File(path);
        fileUtilHelper.deleteFolder(notesTempDir, true);
    }

    protected void createFileBackupTask()
    {
        fileBackupTask = new RequestGenerator(event, backupSet, sessionName, rateLimiter, runInfo, context, backupMode);
    }

    protected void createUploadTask(boolean localBackupEnabled)
    {
        // fileBackupTask is set by createFileBackupTask, so that method must run first.
        uploadTask = new LotusNotesBackupHandler(context, backupSet, remoteFileTree, event, backupType, fileBackupTask);
    }

    protected void createSeedLoadTask(boolean seedLoad)
    {
        seedLoadTask = new LotusNotesReplyReceiver(context, backupSet, localFileTree, event, backupType, seedLoad, offsiteEnabled, localBackupTask);
    }

    protected void sendStartRequest()
    {
        // A cancelled run sends no start request and fires no event.
        if (cancelled)
            return;

        try
        {
            ClientCredentials cc = context.getClientCredentials();
            String login = cc.getUserName();
            String passwd = cc.getPassword();
            InputStream ins = new LotusNotesStartRequest(login,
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
                    // Only the first reply line is checked. An empty reply gives a null line,
                    // which fails the test and raises an exception with a null message.
                    String line = br.readLine();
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
                // Still runs if building the reader failed.
                ins.close();
            }
        }
        catch (Exception e)
        {
            // Any failure ends up here, whether a refused start, an I/O error or an error while
            // closing. It interrupts the backup through the event and is not propagated.
            String msg = resource.getMessage("BS_LOG_START_ERROR", e.getMessage());
            event.fireInterruptedBySystemEvent(msg);
        }
    }

    protected void logEndBackup()
    {
        BackupSetSettings setting = context.getBackupSetSettings();
        String address = setting.getUserName();
        String account = setting.getPassword();
        String backupSetName = backupSet.getId();

        try
        {
            EndBackup.Notes end = new EndBackup.Notes(address,
                                                account,
                                                backupSetName,
                                                sessionName,
                                                runInfo.getRunId(),
                                                stopMessageKey,
                                                context);
            end.log(event);

            // Reached only when end.log succeeds. The recorded last backup time is the current
            // clock, not stopMessageKey.
            backupSet.setLastBackupTime(System.currentTimeMillis());
            saveIndexFile(context);
        }
        catch (Exception e)
        {
            event.fireLogErrorEvent(e.getMessage());
        }

        // Fired whether or not the end-of-backup logging above failed.
        event.fireLogEndLocalEvent(stopMessageKey);
    }

    protected void onPrepare()
    {
        try
        {
            if (!supportsLocalCopy())
            {
                throw new Exception(resource.getMessage("BS_LOTUS_NOTES_MODULE_NOT_ENABLED"));
            }
        }
        catch (Throwable ex)
        {
            // Rethrows the module check's exception, or anything from supportsLocalCopy,
            // unchecked, since onPrepare declares no checked exceptions.
            throw rethrow(ex);
        }
    }
    
    /**
     * @return true if local copy is supported
     *         otherwise false
     */
    protected boolean supportsLocalCopy()
    {
        // Needs both a license and the Lotus Notes module flag; when false, onPrepare stops the
        // backup.
        return context.isLicensed() && context.getBackupSetSettings().isLotusNotesEnabled();
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
