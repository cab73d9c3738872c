/*
 * Runs a roll-forward backup of mailboxes reached through one MAPI manager, which is created
 * lazily and shared by the file-backup task, the local-backup task and the worker. Before upload,
 * setupShadowCopy collects the user mailboxes of every mailbox backup set into two maps and works
 * out how many mailboxes remain under the quota. uploadBackupFiles then gives those maps and that
 * remainder to the file-backup and local-backup tasks before the inherited upload runs. The start
 * and end of the session are reported to the server, and the replies decide whether the run is
 * interrupted or its last backup time is saved.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcLog;
import com.ixdaria.obc.core.bset.file.VirtualMachineFile;
import com.ixdaria.obc.core.bset.rpc.EndBackup;
import com.ixdaria.obc.core.bset.rpc.MapiStartRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class MapiMessageBackupCmd extends RollForwardBackupTask
{
    /**
     * Created on first use by initMapiManager and then reused, so every task built here works with
     * the same manager instance.
     */
    private MAPIExMessageBackupManager mapiManager;
    /** Record all the mailboxes that need to be backup **/
    public HashMap allMailboxes = new HashMap();
    /** Record the mailboxes that belong to the other mailbox backup sets **/
    private HashMap changedMailboxes = new HashMap();
    private int mailboxCount = 0;
    /**
     * Quota minus the number of distinct mailbox IDs found in setupShadowCopy; zero until that
     * method runs, and negative when the quota is exceeded.
     */
    private int remainingQuota = 0;

    /**
     * Initializes a <CODE>MapiMessageBackupCmd</CODE> object instance.
     *
     * @param context <CODE>BackupContext</CODE> object that contains the backup context information.
     * @param backupSetId The backup set this backup belongs to.
     * @param sessionName The session name for this backup.
     * @param event <CODE>BackupSetEvent</CODE> object used to fire the log event.
     * @param localBackupDirPath The local backup directory.
     * @throws IOException
     */
    public MapiMessageBackupCmd(BackupContext context, String backupSetId, String sessionName,
                                BackupSetEvent event, String localBackupDirPath)
        throws IOException
    {
        // Delegates with isRecursiveCall set to false.
        this(context, backupSetId, sessionName, event, localBackupDirPath, false);
    }

    public MapiMessageBackupCmd(BackupContext context, String backupSetId, String sessionName,
                                BackupSetEvent event, String localBackupDirPath, boolean isRecursiveCall)
        throws IOException
    {
        // The backup type is not taken from the caller but fixed to "F".
        super(context, backupSetId, sessionName, "F", event, localBackupDirPath);
    }

    /**
     * Builds the request-side task around the shared manager; if the manager cannot be created,
     * the failure is wrapped in BytesException with the original as its cause and no task is
     * assigned.
     */
    protected void createFileBackupTask() throws BytesException
    {
        try
        {
            initMapiManager();
        }
        catch (MSExMessageExpt mae)
        {
            throw new BytesException("[UploadMAPIMessageCmd.createRequestGenerator] ", mae);
        }
        fileBackupTask = new MailboxBackupSet(event, backupSet, sessionName, rateLimiter, runInfo, context, mapiManager);
    }

    protected void createUploadTask(boolean localBackupEnabled)
    {
        // The cast expects the MailboxBackupSet made by createFileBackupTask, so that method must
        // run first.
        uploadTask = new MailFileTree(context, backupSet, remoteFileTree, event, ObcLog.logger, (MailboxBackupSet)fileBackupTask);
    }

    protected void createSeedLoadTask(boolean seedLoad)
    {
        // Likewise, localBackupTask is expected to be the MailboxBackup made by
        // createLocalBackupTask.
        seedLoadTask = new MailPoolFileTree(context, backupSet, localFileTree, event, offsiteEnabled, (MailboxBackup)localBackupTask);
    }

    /**
     * Asks the server to open the session; failures are reported through the event instead of
     * being thrown, so the caller learns of them only from the interrupt event.
     */
    protected void sendStartRequest()
    {
        // A cancelled run sends no request.
        if (cancelled)
            return;

        try
        {
            ClientCredentials cc = context.getClientCredentials();
            String login = cc.getUserName();
            String passwd = cc.getPassword();
            InputStream ins = new MapiStartRequest(login,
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
                    // Only the first line of the reply is examined; an empty reply reads as null
                    // and fails the check below.
                    String line = br.readLine();
                    // The line must equal this literal exactly; any other text becomes the
                    // exception message.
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
            // The reply text or error message is inserted into the localized start-error message.
            String msg = resource.getMessage("BS_LOG_START_ERROR", e.getMessage());
            event.fireInterruptedBySystemEvent(msg);
        }
    }

    protected void logEndBackup()
    {
        // The user name and password from the backup set settings are passed as the first two
        // arguments.
        BackupSetSettings setting = context.getBackupSetSettings();
        String address = setting.getUserName();
        String account = setting.getPassword();
        String backupSetName = backupSet.getId();

        try
        {
            // stopMessageKey is sent as the reason the session ended.
            EndBackup.MAPIMail end = new EndBackup.MAPIMail(address,
                                                   account,
                                                   backupSetName,
                                                   sessionName, 
                                                   runInfo.getRunId(),
                                                   stopMessageKey,
                                                   context);
            end.log(event);

            // Skipped when end.log throws, so a failed end report leaves the stored last backup
            // time and the index file unchanged.
            backupSet.setLastBackupTime(System.currentTimeMillis());
            saveIndexFile(context);
        }
        catch (Exception e)
        {
            event.fireLogErrorEvent(e.getMessage());
        }

        // Fired whether or not the server call succeeded.
        event.fireLogEndLocalEvent(stopMessageKey);
    }


    /**
     * Builds the upload task, then gathers mailbox IDs across every mailbox backup set and
     * computes the remaining quota.
     */
    protected void setupShadowCopy()
    {
        createUploadTask(backupSet.isUploadEnabled());

        // Collect the mailboxes of all the mailbox backup sets
        CdpUtil settings = context.getBackupSetSettings();
        // A null list is treated as having no backup sets.
        ArrayList mailBackupSets = settings.getMailboxes();
        for (int i = 0; mailBackupSets != null && i < mailBackupSets.size(); i++)
        {
            BackupSet bs = (BackupSet)mailBackupSets.get(i);
            ArrayList nodes = bs.getNodes(event);
            for (int j = 0; (nodes != null) && j < nodes.size(); j++)
            {
                // Only user nodes are counted; other node kinds are skipped.
                MAPINodes.MAPINode node = (MAPINodes.MAPINode)nodes.get(j);
                if (node instanceof MAPINodes.MAPIUserNode)
                {
                    // The key is the last path component, so two nodes ending in the same name
                    // share one entry and count once toward the quota.
                    String userID = new File(node.getPath()).getName();
                    // Mailboxes of this backup set go into allMailboxes only; those of any other
                    // set go into both maps.
                    if (backupSet.equals(bs))
                    {
                        ObcLog.info("UploadMAPIMessageCmd", "Add MailBox " + node.getDisplayName());
                    allMailboxes.put( userID, node.getDisplayName());
                    }
                    else
                    {
                        ObcLog.info("UploadMAPIMessageCmd", "Add MailBox " + node.getDisplayName());
                    changedMailboxes.put( userID, node.getDisplayName());
                    allMailboxes.put( userID, node.getDisplayName());
                    }
                }
            }
        }

        ObcLog.info("UploadMAPIMessageCmd", "Quota " + settings.getMailboxQuota() + " allmailbox size " + allMailboxes.size());
        // Example: a quota of 10 with 12 distinct mailboxes gives -2, which raises the error
        // below; with 7 mailboxes it gives 3.
        remainingQuota =settings.getMailboxQuota() - allMailboxes.size();

        // report an error when the number of mailboxes exceeds the quota
        if (remainingQuota < 0 && running)
        {
            // Because running is cleared here, the error fires once, and the session is marked
            // closed before uploading starts.
            event.fireLogErrorEvent(resource.getMessage("BS_PROCESS_MAILBOX_QUOTA_EXCEEDED", backupSet.getDisplayName()));
            running = false;
        }
    }

    /**
     * Passes the mailbox lists to the backup tasks, then uploads the backup files.
     * @throws IOException
     * @throws InterruptedException
     * @throws SQLException
     */
    protected void uploadBackupFiles() throws IOException, InterruptedException, SQLException
    {
        // A cancelled run uploads nothing and skips the inherited upload.
        if (cancelled)
            return;

        // The maps go to fileBackupTask when uploadTask exists and to localBackupTask when
        // seedLoadTask exists; both tasks must be given them before the inherited upload starts.
        if (uploadTask != null)
        {
            ((MailboxBackupSet)fileBackupTask).setMailboxes(changedMailboxes, allMailboxes, remainingQuota);
        }

        if (seedLoadTask != null)
        {
            ((MailboxBackup)localBackupTask).init(changedMailboxes, allMailboxes, remainingQuota);
        }

        super.uploadBackupFiles();
    }

    /**
     * Announces the start of the run to every log sink in turn.
     */
    protected void logBackupStart()
    {
        // Lowers the priority of the calling thread, and it stays lowered after this method
        // returns.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        String product = AppConfig.productName + " (" + AppConfig.getVersion() + ")";
        // The message key comes from the start info; the product label and the literal version
        // string fill its placeholders.
        String logMsg = BackupContext.getBackupStartInfo().getKey();
        String backupInfo = resource.getMessage(logMsg, product, "6.9.0.0");
        LogBackupEvent logEvent = new LogBackupEvent();
        logEvent.message = backupInfo;
        logEvent.source = "";
        // The backup event carries the message with an empty source and type -1.
        logEvent.type = -1;
        event.fireLogBackupEvent(logEvent);
        event.fireLogLocalInfoEvent(backupInfo);
        event.fireLogInfoEvent(backupInfo);
        event.fireLogServerInfoEvent(backupInfo);
        event.fireStartBackupEvent("");
        event.fireLogStartLocalEvent("");
    }

    /**
     * Creates the local-backup task around the shared manager; a manager failure is wrapped in an
     * IOException with its cause, and that or any other throwable is rethrown without a throws
     * clause.
     */
    protected void createLocalBackupTask(VirtualMachineFile vmFile)
    {
        try
        {
            try
            {
                initMapiManager();
            }
            catch (MSExMessageExpt mae)
            {
                IOException ioe = new IOException("[UploadMAPIMessageCmd.createBackupToLocal] ");
                ioe.initCause(mae);
                throw ioe;
            }

            localBackupTask = new MailboxBackup(vmFile,
                                                context, 
                                                backupSet, 
                                                sessionName, 
                                                event, 
                                                "FILE",
                                                true,
                                                mapiManager);
        }
        catch (Throwable ex)
        {
            throw rethrow(ex);
        }
    }

    /**
     * Stops preparation with a localized error when local copy is not supported, thrown unchecked
     * through rethrow.
     */
    protected void onPrepare()
    {
        try
        {
            if (!supportsLocalCopy())
            {
                throw new Exception(resource.getMessage("BS_MSMAIL_MODULE_NOT_ENABLED"));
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
        // Needs both a licensed context and the MAPI option in the backup set settings.
        return context.isLicensed() && context.getBackupSetSettings().isMapiEnabled();
    }

    /**
     * Builds the file source with the shared manager; a manager failure is rethrown as it is, not
     * wrapped.
     */
    protected BackupFileSource createWorker() throws IOException
    {
        try
        {
            initMapiManager();
        }
        catch (MSExMessageExpt mae)
        {
            throw rethrow(mae);
        }
        return new MapiFileSource(resource, backupSet, event, rollForwardTime, supportsLocalCopy(), mapiManager);
    }

    /**
     * Synchronized so that concurrent callers create at most one manager; once the field is set,
     * later calls return at once.
     */
    private synchronized void initMapiManager() throws MSExMessageExpt
    {
        if(mapiManager == null)
            mapiManager = MapiBackupManagerFactory.createManager(event);
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // T is inferred as an unchecked type at each call site, so the compiler accepts throwing
        // any Throwable; the method never returns, and its return type only lets callers write
        // throw rethrow(ex).
        throw (T) thrown;
    }

}
