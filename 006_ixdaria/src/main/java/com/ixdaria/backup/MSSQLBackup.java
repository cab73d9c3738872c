package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.obc.core.AppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import lombok.SneakyThrows;

import org.xml.sax.SAXException;

/**
 * <p>
 * MS SQL Server backup job
 */
public class MSSQLBackup extends UploadBackupTask
{
    private SqlServerBackupHelper sqlHelper = null;

    /**
     * Constructor for MS SQL Server backup job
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
     * @throws SQLServerExpt.SQLServerNotInstalled
     *         Problem in initializing the job
     * @throws SQLServerExpt.UnableToLoadLibrary
     *         Problem in initializing the job
     * @throws IOException
     *         Problem in initializing the job
     */
    public MSSQLBackup(AppContext context, String backupSetName, String dra, String src, BackupSetEvent eventHandler, String fileType)
        throws SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary, IOException
    {
        this(context, backupSetName, dra, src, eventHandler, fileType, false);
    }

    /**
     * Constructor for MS SQL Server backup job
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
     * @throws SQLServerExpt.SQLServerNotInstalled
     *         Problem in initializing the job
     * @throws SQLServerExpt.UnableToLoadLibrary
     *         Problem in initializing the job
     * @throws IOException
     *         Problem in initializing the job
     */
    public MSSQLBackup(AppContext context, String backupSetName, String dra, String src, BackupSetEvent eventHandler, String fileType, boolean isSimulated)
        throws SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary, IOException
    {
        super(context, backupSetName, dra, src, eventHandler, fileType);

        // The dra value is parsed with the same pattern given in the constructor docs.
        Date backupDate = DateFormatter.parse(dra, "yyyy-MM-dd-HH-mm-ss");

        // Replaces the superclass startTime. If dra cannot be parsed to a date, the current clock
        // time is used.
        startTime = backupDate == null ? System.currentTimeMillis() : backupDate.getTime();

        // Created in every constructor call, so beforeBackup can always use it.
        sqlHelper = new SqlServerBackupHelper(eventHandler);
    }

    /**
     * Prepares the output directory of this session.
     */
    protected void beforeBackup()
    {
        // Each session writes under its own directory, outputDir/sessionId.
        String temp = new File(backupSet.getOutputDir(), backupSet.getSessionId()).getAbsolutePath();
        try
        {
            sqlHelper.prepareDirectory(temp);
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    protected void createFileTask()
    {
    	fileTask = new SqlServerReflectiveLoader(event, backupSet, destination, pool, digestHolder, context, tempPath);
    }

    protected void createDeltaTask(boolean isDetectChange) throws SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary,
        IOException, ParserConfigurationException, SAXException
    {
    	// The cast requires createFileTask to have run first and to have stored a
    	// SqlServerReflectiveLoader in fileTask.
    	localTask = new SqlServerDatabaseFile(context, backupSet, sourceInfo, event, fileType, (SqlServerReflectiveLoader) fileTask);
    }

    protected void createLocalCopyTask(boolean purge) throws SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary,
        IOException, ParserConfigurationException, SAXException
	{
		copyTask = new SqlServerFlaggedDatabaseFile(context, backupSet, offsite, event, fileType, purge, copyOption, seedCopier);
	}

    /**
     * Sends the start command and checks the reply
     */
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

            SQLStartRequest request =
                new SQLStartRequest(
                    userName,
                    password,
                    backupSet.getSessionId(),
                    destination,
                    getUploadMode(),
                    digestHolder.getDigest(),
                    context);

            String response;
            try (InputStream reply = request.openStream();
                 BufferedReader replyReader = new BufferedReader(new InputStreamReader(reply)))
            {
                // Only the first line of the reply is read. Any other line, including null for an
                // empty reply, counts as a failure.
                response = replyReader.readLine();
            }

            if ("<Reply><OK/></Reply>".equals(response))
            {
            }
            else
            {
                // The server's reply becomes the exception message, so it shows in the logged
                // start error.
                throw new Exception(response);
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
            SQLEndRequest cmd = new SQLEndRequest(userName, password, sessionId, destination, digestHolder.getDigest(), stopMessageKey, context);
            cmd.checkServerReply(event);

            // Runs only after the server has accepted the end command, and records the completion
            // time.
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
     * Fails if the MS SQL module is not enabled
     */
    @SneakyThrows
    protected void onInit()
    {
        // @SneakyThrows lets this checked Exception escape undeclared, so init fails whenever the
        // module is disabled.
        if (!isRollForward())
        {
            throw new Exception(resource.getMessage("BS_MSSQL_MODULE_NOT_ENABLED"));
        }
    }

    protected boolean isRollForward()
    {
        BackupSetOptions options = context.getBackupSetOptions();
        boolean isRollForward = options.isMsSqlEnabled();
        return isRollForward;
    }

    protected BackupSource initTasks() throws IOException
	{
		// Receives the startTime parsed from dra in the constructor.
		return new MsSqlLister(resource, backupSet, event, startTime, isRollForward());
	}
}
