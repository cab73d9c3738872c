package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.obc.core.AppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import lombok.SneakyThrows;

import org.xml.sax.SAXException;

/**
 * <p>
 * Job to run MS Exchange backup
 */
public class MSExchangeBackup extends UploadBackupTask
{
    private ExchangeDatabaseRestore exchangeHelper = null;

    /**
     * Kept apart from startTime. The superclass value is left unchanged here.
     */
    private long backupTime;

    /**
     * Constructor for MS Exchange backup job
     *
     * @param context
     *        The {@link AppContext} for this job
     * @param backupSetName
     *        The name of the backup set
     * @param dra
     *        The backup time, formatted as yyyy-MM-dd-HH-mm-ss
     * @param src
     *        Any additional paths
     * @param eventHandler
     *        The {@link BackupSetEvent} for this job
     * @param fileType
     *        The type of file to be back up
     * @throws MSExchangeExpt
     *         Problem in initializing the job
     * @throws IOException
     *         Problem in initializing the job
     */
    public MSExchangeBackup(AppContext context, String backupSetName, String dra, String src, BackupSetEvent eventHandler, String fileType) throws MSExchangeExpt,
        IOException
    {
        this(context, backupSetName, dra, src, eventHandler, fileType, false);
    }

    /**
     * Constructor for MS Exchange backup job
     *
     * @param context
     *        The {@link AppContext} for this job
     * @param backupSetName
     *        The name of the backup set
     * @param dra
     *        The backup time, formatted as yyyy-MM-dd-HH-mm-ss
     * @param src
     *        Any additional paths
     * @param eventHandler
     *        The {@link BackupSetEvent} for this job
     * @param fileType
     *        The type of file to be back up
     * @param isSimulated
     *        Not used
     * @throws MSExchangeExpt
     *         Problem in initializing the job
     * @throws IOException
     *         Problem in initializing the job
     */
    public MSExchangeBackup(AppContext context, String backupSetName, String dra, String src, BackupSetEvent eventHandler, String fileType, boolean isSimulated)
        throws MSExchangeExpt, IOException
    {
        super(context, backupSetName, dra, src, eventHandler, fileType);

        // The dra value is parsed with the same pattern given in the constructor docs.
        Date backupDate = DateFormatter.parse(dra, "yyyy-MM-dd-HH-mm-ss");

        // If dra cannot be parsed to a date, the current clock time is used.
        backupTime = backupDate == null ? System.currentTimeMillis() : backupDate.getTime();

        // An included path starting with this name means the Exchange source root is selected.
        String rootName = "Microsoft Exchange Server";

        ArrayList paths = (ArrayList) backupSet.getIncludedPaths();
        for (Iterator iterator = paths.iterator(); iterator.hasNext();)
        {
            String path = (String) iterator.next();

            // Null paths are skipped.
            if (path != null && path.startsWith(rootName))
            {
                // Source root is selected
                File tempDir = new File(backupSet.getOutputDir(), backupSet.getSessionId());
                // Built at most once because of the break below. It stays null when no path
                // selects the root, and later code checks for that null.
                exchangeHelper = new ExchangeDatabaseRestore(tempDir.getAbsolutePath(), backupTime, backupSet, eventHandler, context);

                break;
            }
        }
    }

    /**
     * Closes the Exchange helper, if one was created.
     */
    protected void beforeBackup()
    {
        // Null when the Exchange root was not among the included paths.
        if (exchangeHelper != null)
        {
            exchangeHelper.close();
        }
    }

    protected void createFileTask()
    {
    	fileTask = new ExchangeDatabaseFile(event, backupSet, destination, pool, digestHolder, context, tempPath);
    }

    protected void createDeltaTask(boolean isDetectChange) throws IOException, ParserConfigurationException, SAXException
    {
    	// The cast requires createFileTask to have run first and to have stored an
    	// ExchangeDatabaseFile in fileTask.
    	localTask = new DatabaseFileSet(context, backupSet, sourceInfo, event, fileType, (ExchangeDatabaseFile) fileTask);
    }

    protected void createLocalCopyTask(boolean purge) throws IOException, ParserConfigurationException, SAXException
	{
		copyTask = new ExchangeCopyableFile(context, backupSet, offsite, event, fileType, purge, copyOption, seedCopier);
	}

    protected void sendStartCommand()
    {
        // A cancelled job sends nothing to the server.
        if (cancelled)
        {
            return;
        }

        try
        {
            BackupSetConnection serverConnection = context.getBackupSetConnection();
            String userName = serverConnection.getUserName();
            String password = serverConnection.getPassword();

            ExchangeStartRequest request =
                new ExchangeStartRequest(
                    userName,
                    password,
                    backupSet.getSessionId(),
                    destination,
                    getUploadMode(),
                    digestHolder.getDigest(),
                    context);

            try (InputStream reply = request.openStream();
                BufferedReader replyReader = new BufferedReader(new InputStreamReader(reply)))
            {
                // Only the first line of the reply is read. Any other line, including null for an
                // empty reply, counts as a failure.
                String response = replyReader.readLine();

                if ("<Reply><OK/></Reply>".equals(response))
                {
                }
                else
                {
                    throw new Exception(response);
                }
            }
        }
        catch (Exception e)
        {
            // Every failure, including connection errors, is reported as an interruption and is
            // not propagated.
            String errmsg = resource.getMessage("BS_LOG_START_ERROR", e.getMessage());
            event.fireInterruptedBySystemEvent(errmsg);
        }
    }

    protected void completeBackupSet()
    {
        // The end request takes its login from the backup set options, while the start request
        // takes it from the connection.
        BackupSetOptions options = context.getBackupSetOptions();
        String userName = options.getLoginName();
        String password = options.getLoginPassword();
        String sessionId = backupSet.getSessionId();

        try
        {
            ExchangeEndRequest cmd = new ExchangeEndRequest(userName, password, sessionId, destination, digestHolder.getDigest(), stopMessageKey, context);
            cmd.checkServerReply(event);

            // Runs only after the server has accepted the end command.
            backupSet.setLastBackupTime(System.currentTimeMillis());

            prepareOutputFile(context);
        }
        catch (Exception e)
        {
            // Errors are logged and not rethrown, so the end-local event below still fires.
            event.fireLogErrorEvent(e.getMessage());
        }

        event.fireLogEndLocalEvent(stopMessageKey);
    }

    /**
     * Fails if the MS Exchange module is not enabled
     */
    @SneakyThrows
    protected void onInit()
    {
        // @SneakyThrows lets this checked Exception escape undeclared, so init fails whenever the
        // module is disabled.
        if (!isRollForward())
        {
            throw new Exception(resource.getMessage("BS_MSEXCHANGE_MODULE_NOT_ENABLED"));
        }
    }

    protected boolean isRollForward()
    {

        BackupSetOptions options = context.getBackupSetOptions();
        boolean isRollForward = options.isExchangeEnabled();
        return isRollForward;
    }

    protected BackupSource initTasks() throws IOException
    {
        // Receives the superclass startTime. The backupTime parsed in the constructor goes only to
        // the Exchange helper.
        return new ExchangeFileLister(resource, backupSet, event, startTime, isRollForward());
    }
}
