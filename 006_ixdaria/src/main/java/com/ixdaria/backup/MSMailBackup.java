/*
 * Runs a MAPI mail message backup as an upload job. The constructors pass a fixed source "F" and
 * file type "FILE" to the superclass. The create hooks build the file task, delta task, copy task
 * and seed copier, and these share one mailManager with the message lister. prepareShadowCopy
 * fills mailboxNames, otherMailboxNames and remainingQuota from every mailbox backup set, and
 * uploadBackupFiles hands that state to the file task and seed copier before the superclass
 * upload. If uploadBackupFiles runs without prepareShadowCopy, those tasks get empty maps and a
 * quota of 0.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupLogEntry;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.vmware.VMwareLoadNativeLibraryException;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.AppLog;
import com.ixdaria.obc.core.bset.file.FileSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import lombok.SneakyThrows;

import org.xml.sax.SAXException;
import com.ixdaria.afc.microsoft.MAPINodes$MAPINode;
import com.ixdaria.afc.microsoft.MAPINodes$MAPIUserNode;

/**
 * MS mail (MAPI message) backup job
 */
public class MSMailBackup extends UploadBackupTask
{
    /**
     * Fetched once per job from ExchangeVersionDetector, then shared by the file task, the seed
     * copier and the lister, so all of them work through the same manager.
     */
    private MAPIExMessageBackupManager mailManager               = ExchangeVersionDetector.getBackupManager();
    /**
     * Keys are the last path component of each MAPI user node and values are display names,
     * covering this set and every other mailbox set, so its size is the total mailbox count
     * checked against the quota.
     */
    public HashMap                     mailboxNames              = new HashMap();
	/**
	 * Holds only the mailboxes that belong to backup sets other than this one.
	 */
	private HashMap                    otherMailboxNames         = new HashMap();
	private int                        pendingCount              = 0;
	/**
	 * Mailbox quota minus the number of distinct mailbox names; a negative value means the quota
	 * is exceeded.
	 */
	private int                        remainingQuota            = 0;

    /**
     * Constructor for MS mail backup job
     *
     * @param context
     *        The {@link AppContext} for this job
     * @param backupSetName
     *        The name of the backup set
     * @param dra
     *        The backup time of the backup set
     * @param eventHandler
     *        The {@link BackupSetEvent} for this job
     * @throws IOException 
     */
    public MSMailBackup(AppContext context, String backupSetName, String dra, BackupSetEvent eventHandler) throws MSExMessageExpt, IOException
    {
        this(context, backupSetName, dra, eventHandler, false);
    }

    /**
     * Constructor for MS mail backup job
     *
     * @param context
     *        The {@link AppContext} for this job
     * @param backupSetName
     *        The name of the backup set
     * @param dra
     *        The backup time of the backup set
     * @param eventHandler
     *        The {@link BackupSetEvent} for this job
     * @param isSimulated
     *        Not used
     * @throws IOException
     */
    public MSMailBackup(AppContext context, String backupSetName, String dra, BackupSetEvent eventHandler, boolean isSimulated) throws MSExMessageExpt, IOException
    {
        // The isSimulated flag is ignored here.
        super(context, backupSetName, dra, "F", eventHandler, "FILE");

    }

    protected void createFileTask()
    {
    	// Unlike the other create hooks, this task receives the shared mailManager rather than
    	// tempPath.
    	fileTask = new MailboxQuotaReporter(event, backupSet, destination, pool, digestHolder, context, mailManager);
    }

    protected void createDeltaTask(boolean isDetectChange) throws IOException, ParserConfigurationException, SAXException
    {
    	// The cast holds because createFileTask assigns a MailboxQuotaReporter to fileTask.
    	localTask = new MailTreeSynchronizer(context, backupSet, sourceInfo, event, AppLog.logger, (MailboxQuotaReporter) fileTask);
    }

    protected void createLocalCopyTask(boolean purge) throws IOException, ParserConfigurationException, SAXException
	{
		// The cast requires that seedCopier was built by createSeedCopier below as a
		// MailboxBackupTracker.
		copyTask = new MailCopyTask(context, backupSet, offsite, event, copyOption, (MailboxBackupTracker) seedCopier);
	}

    protected void sendStartCommand()
    {
        // A cancelled job sends no start request at all.
        if (cancelled)
        {
            return;
        }

        try
        {
            BackupSetConnection serverConnection = context.getBackupSetConnection();
            String userName = serverConnection.getUserName();
            String password = serverConnection.getPassword();

            MSMailStartRequest request =
                new MSMailStartRequest(
                    userName,
                    password,
                    backupSet.getSessionId(),
                    destination,
                    getUploadMode(),
                    digestHolder.getDigest(),
                    context);

            InputStream reply = request.openStream();
            String response;
            // Closing the reader also closes the reply stream, and only the first line of the
            // reply is read.
            try (BufferedReader replyReader = new BufferedReader(new InputStreamReader(reply)))
            {
                response = replyReader.readLine();
            }

            // Only this exact reply counts as success; any other line, or null when the reply is
            // empty, is thrown as the error text.
            if ("<Reply><OK/></Reply>".equals(response))
            {
            }
            else
            {
                throw new Exception(response);
            }
        }
        catch (Exception e)
        {
            // Every failure here, whether a connection error or a rejected reply, becomes an
            // interrupted-by-system event instead of propagating to the caller.
            String errmsg = resource.getMessage("BS_LOG_START_ERROR", e.getMessage());
            event.fireInterruptedBySystemEvent(errmsg);
        }
    }

    protected void completeBackupSet()
    {
        BackupSetOptions options = context.getBackupSetOptions();
        String userName = options.getLoginName();
        String password = options.getLoginPassword();
        String sessionId = backupSet.getSessionId();

        try
        {
            MSMailEndRequest cmd = new MSMailEndRequest(userName, password, sessionId, destination, digestHolder.getDigest(), stopMessageKey, context);
            cmd.checkServerReply(event);

            // Reached only if checkServerReply does not throw, so a failed end request leaves the
            // last backup time and the output file untouched.
            backupSet.setLastBackupTime(System.currentTimeMillis());

            prepareOutputFile(context);
        }
        catch (Exception e)
        {
            event.fireLogErrorEvent(e.getMessage());
        }

        // Fires on success and on failure alike, because it sits outside the try.
        event.fireLogEndLocalEvent(stopMessageKey);
    }

	/**
	 * Collects the mailboxes of all backup sets and checks them against the mailbox quota.
	 *
	 * @throws MSExMessageExpt
	 */
	protected void prepareShadowCopy() throws MSExMessageExpt
	{
		applyDataFilters(backupSet.getDataFilters());
		BackupSetOptions options = context.getBackupSetOptions();
		ArrayList backupSets = options.getMailboxSets();
		// A null list gives no passes, so the quota is then compared against zero mailboxes.
		for (int i = 0; backupSets != null && i < backupSets.size(); i++)
		{
			BackupSet set = (BackupSet) backupSets.get(i);
			ArrayList mapiNodes = set.getMapiUsers();
			for (int j = 0; mapiNodes != null && j < mapiNodes.size(); j++)
			{
				MAPINodes$MAPINode mapinode = (MAPINodes$MAPINode) mapiNodes.get(j);
				// Only user nodes count toward the quota; other MAPI node types are skipped.
				if (mapinode instanceof MAPINodes$MAPIUserNode)
				{
					// Mailboxes are keyed by file name, so the same mailbox in two sets collapses
					// into one entry and counts once.
					String name = new File(mapinode.getPath()).getName();
					if (backupSet.equals(set))
					{
						AppLog.log("UploadMAPIMessageCmd", "Add MailBox " + mapinode.getDisplayName());
						mailboxNames.put(name, mapinode.getDisplayName());
					}
					else
					{
						AppLog.log("UploadMAPIMessageCmd", "Add MailBox " + mapinode.getDisplayName());
						otherMailboxNames.put(name, mapinode.getDisplayName());
						// Mailboxes of other sets go into both maps, so mailboxNames.size()
						// reflects all sets.
						mailboxNames.put(name, mapinode.getDisplayName());
					}
				}
			}
		}
		AppLog.log("UploadMAPIMessageCmd", "Quota " + options.getMailboxQuota() + " allmailbox size " + mailboxNames.size());
		// For example, a quota of 10 with 12 distinct mailboxes gives -2, and with 7 mailboxes it
		// gives 3.
		remainingQuota = options.getMailboxQuota() - mailboxNames.size();
		// quotaWarned is cleared after logging, so the exceeded-quota error is reported only once
		// until something sets the flag again.
		if (remainingQuota < 0 && quotaWarned)
		{
			event.fireLogErrorEvent(resource.getMessage("BS_PROCESS_MAILBOX_QUOTA_EXCEEDED", backupSet.getLabel()));
			quotaWarned = false;
		}
	}

	    /**
	     * Passes the mailbox state to the tasks, then uploads the backup files.
	     *
	     * @throws VMwareLoadNativeLibraryException
	     */
	    protected void uploadBackupFiles() throws VMwareLoadNativeLibraryException, ObcCmdException, RestoreListException,
	    	IOException, InterruptedException, SQLException
	    {
	        if (cancelled)
	        {
	            return;
	        }
	        // Passes the quota state to the tasks before the superclass upload starts, so they
	        // work with the counts computed in prepareShadowCopy.
	        if (localTask != null)
	        {
	        	((MailboxQuotaReporter) fileTask).initMailboxState(otherMailboxNames, mailboxNames, remainingQuota);
	        }
	        if (copyTask != null)
	        {
	            ((MailboxBackupTracker) seedCopier).setMailboxState(otherMailboxNames, mailboxNames, remainingQuota);
	        }

	        super.uploadBackupFiles();
	    }

    /**
     * Logs the start of the backup to the local and server logs.
     */
    protected void logStartup()
    {
        // Lowers the priority of the whole backup thread, not just this logging.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        String name = new StringBuffer().append(Platform.productName).append(" (").append(Platform.getPlatformName()).append(")").toString();
        // Builds the startup message from the version key, with the product name, the platform
        // name and a fixed version string as arguments.
        String msg = resource.getMessage(AppContext.getInstance().getVersionKey(), name, "6.3.0.0");

        event.fireLogInfoEvent(msg);
        BackupLogEntry log = new BackupLogEntry();
        log.message = msg;
        log.backupComputerName = "";
        log.backupThreadID = -1;
        // The same message goes to the backup log entry, the info log, the server log and the
        // local log before the start events fire.
        event.fireLogBackupEvent(log);
        event.fireLogServerInfoEvent(msg);
        event.fireLogLocalInfoEvent(msg);
        event.fireStartBackupEvent("");
        event.fireLogStartLocalEvent("");
    }

    protected void createSeedCopier(FileSource source)
	{
		// This tracker is the object that createLocalCopyTask and uploadBackupFiles later cast and
		// use.
		seedCopier = new MailboxBackupTracker(source, context, backupSet, destination, event, "FILE", true,mailManager);
	}

    /**
     * Fails if the MS mail module is not enabled
     */
    @SneakyThrows
    protected void onInit()
    {
        // Through @SneakyThrows the checked Exception escapes without a throws clause, so a job
        // with the MS mail option disabled fails at init.
        if (!isRollForward())
        {
            throw new Exception(resource.getMessage("BS_MSMAIL_MODULE_NOT_ENABLED"));
        }
    }

    protected boolean isRollForward()
    {
        BackupSetOptions options = context.getBackupSetOptions();
        boolean isRollForward = options.isMsMailEnabled();
        return isRollForward;
    }

    /**
     * Creates the backup source for MAPI messages
     *
     * @throws IOException
     *         when the setup fails
     */
    protected BackupSource initTasks() throws IOException
    {
        // The lister gets the same mailManager as the tasks, plus startTime and the module-enabled
        // flag.
        return new MapiMessageLister(resource, backupSet, event, startTime, isRollForward(), mailManager);
    }
}
