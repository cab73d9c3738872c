/*
 * Runs a roll-forward backup for an Exchange server backup set. The constructor turns the session
 * name into a backup time and, if the set lists an installed Exchange server product, builds a
 * helper that onStart uses to clear the set's working folder. The task built in
 * createFileBackupTask is handed to the upload task, and the server is told when the session
 * starts and ends. A rejected start interrupts the run, and a successful end report stores the
 * last backup time and saves the index.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.rpc.EndBackup;
import com.ixdaria.obc.core.bset.rpc.MsExchangeStartRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

public class MsExchangeBackupCmd extends RollForwardBackupTask
{
    /**
     * Time from the session name, or the construction time if the name does not parse; it is
     * passed only to the helper.
     */
    private long backupTime;
    /**
     * Stays null when no installed product matches, and then onStart clears nothing.
     */
    private ExchangeBackup exchangeHelper = null;

    /**
     * Initializes a <CODE>MsExchangeBackupCmd</CODE> object instance.
     *
     * @param context <CODE>BackupContext</CODE> object that contains the backup context information.
     * @param backupSetId The backup set this backup belongs to.
     * @param sessionName The session name for this backup.
     * @param backupType The type of the backup set.
     * @param event <CODE>BackupSetEvent</CODE> object used to fire the log event.
     * @param localBackupDirPath The local backup directory.
     * @throws MSExchangeExpt
     * @throws IOException
     */
    public MsExchangeBackupCmd(BackupContext context, String backupSetId, String sessionName,
                               String backupType, BackupSetEvent event, String localBackupDirPath)
        throws MSExchangeExpt, IOException
    {
        this(context, backupSetId, sessionName, backupType, event, localBackupDirPath, false);
    }

    public MsExchangeBackupCmd(BackupContext context, String backupSetId, String sessionName,
                               String backupType, BackupSetEvent event, String localBackupDirPath, boolean isRecursiveCall)
        throws MSExchangeExpt, IOException
    {
        super(context, backupSetId, sessionName, backupType, event, localBackupDirPath);
        // The session name is read with the pattern yyyy-MM-dd-HH-mm-ss; a null result falls back
        // to the current clock.
        Date d = DateFormatter.parse(sessionName, "yyyy-MM-dd-HH-mm-ss");
        backupTime = d == null ? System.currentTimeMillis() : d.getTime();

        // Products are scanned in list order and the first name with the prefix below wins; the
        // break ignores later matches.
        ArrayList installedProductNames = backupSet.getInstalledProducts();
        for (int i = 0; i < installedProductNames.size(); i++)
        {
            String exchangeName = (String)installedProductNames.get(i);
            if (exchangeName != null && exchangeName.startsWith("Microsoft Exchange Server"))
            {
                // The helper works in the folder named after the backup set under the backup
                // directory.
                File backupPath = new File(backupSet.getBackupDir(), backupSet.getName());
                exchangeHelper = new ExchangeBackup(backupPath.getAbsolutePath(), backupTime, backupSet, event, context);
                break;
            }
        }
    }

    protected void onStart()
    {
        if (exchangeHelper != null)
            exchangeHelper.clearDir();
    }

    protected void createFileBackupTask()
    {
        // Built here so that createUploadTask can reuse it.
        fileBackupTask = new ExchangeRpcFileClasses(event, backupSet, sessionName, rateLimiter, runInfo, context, backupMode);
    }

    protected void createUploadTask(boolean localBackupEnabled)
    {
        // The cast expects the ExchangeRpcFileClasses made by createFileBackupTask, so that method
        // must run first.
        uploadTask = new DatabaseOrCopyFileBackup(context, backupSet, remoteFileTree, event, backupType, (ExchangeRpcFileClasses) fileBackupTask);
    }

    protected void createSeedLoadTask(boolean seedLoad)
    {
        seedLoadTask = new DatabaseOrCopyFlaggedFileBackup(context, backupSet, localFileTree, event, backupType, seedLoad, offsiteEnabled, localBackupTask);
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
            InputStream ins = new MsExchangeStartRequest(login,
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
                    String line = br.readLine();
                    // Only an exact match of the first reply line counts as success; an empty
                    // reply reads as null and fails.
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
            // Start failures are not thrown; they interrupt the run through the event.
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
            EndBackup.MSExchange end = new EndBackup.MSExchange(address,
                                                     account,
                                                     backupSetName,
                                                     sessionName, 
                                                     runInfo.getRunId(),
                                                     stopMessageKey,
                                                     context);
            // If this throws, the two lines after it are skipped and only the error is logged.
            end.log(event);

            // Reached only after a successful end report; the stored time is the current clock.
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
            // through rethrow so no throws clause is needed.
            if (!supportsLocalCopy())
            {
                throw new Exception(resource.getMessage("BS_MSEXCHANGE_MODULE_NOT_ENABLED"));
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
        // Needs both a licensed context and the Exchange option enabled.
        return context.isLicensed() && context.getBackupSetSettings().isExchangeEnabled();
    }
    
    protected BackupFileSource createWorker() throws IOException
    {
        // Uses the inherited rollForwardTime, which this class does not set, not backupTime.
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
