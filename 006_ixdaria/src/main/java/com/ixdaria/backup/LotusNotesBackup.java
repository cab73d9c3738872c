package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.DirHelper;
import com.ixdaria.obc.core.AppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.ParserConfigurationException;

import lombok.SneakyThrows;

import org.xml.sax.SAXException;

/**
 * <p>
 * Lotus Notes backup job
 */
public class LotusNotesBackup extends UploadBackupTask
{
    /**
     * The top of the Lotus Notes data directory in the backup set's tree, as Domino's is "Lotus Domino\Data".
     */
    public final static String lotusDataDirName = "Lotus Notes" + File.separator + "Data";

    /**
     * Used by beforeBackup to create this session's output directory.
     */
    private DirHelper   fileUtil     = new DirHelper();

    /**
     * Constructor for Lotus Notes backup job
     *
     * @param context
     *        The {@link AppContext} for this job
     * @param backupSetName
     *        The name of the backup set
     * @param dra
     *        The backup time of the backup set
     * @param src
     *        Any additional paths
     * @param eventHandler
     *        The {@link BackupSetEvent} for this job
     * @param fileType
     *        The type of file to be back up
     * @throws IOException
     *         Problem in initializing the job
     */
    public LotusNotesBackup(AppContext context, String backupSetName, String dra, String src, BackupSetEvent eventHandler, String fileType) throws IOException
    {
        this(context, backupSetName, dra, src, eventHandler, fileType, false);
    }

    /**
     * Constructor for Lotus Notes backup job
     *
     * @param context
     *        The {@link AppContext} for this job
     * @param backupSetName
     *        The name of the backup set
     * @param dra
     *        The backup time of the backup set
     * @param src
     *        Any additional paths
     * @param eventHandler
     *        The {@link BackupSetEvent} for this job
     * @param fileType
     *        The type of file to be back up
     * @param isSimulated
     *        Not used
     * @throws IOException
     *         Problem in initializing the job
     */
    public LotusNotesBackup(AppContext context, String backupSetName, String dra, String src, BackupSetEvent eventHandler, String fileType, boolean isSimulated)
        throws IOException
    {
        // Unlike the other jobs, this one does not parse dra into startTime. Whatever the
        // superclass sets is kept.
        super(context, backupSetName, dra, src, eventHandler, fileType);
    }

    /**
     * Prepares the output directory of this session.
     */
    protected void beforeBackup()
    {
        // Each session writes under its own directory, outputDir/sessionId.
        String temp = new File(backupSet.getOutputDir(), backupSet.getSessionId()).getAbsolutePath();
        File tempDir = new File(temp);
        fileUtil.prepareDirectory(tempDir, true);
    }

    protected void createFileTask()
    {
        fileTask = new LotusNotesFileBackupJob(event, backupSet, destination, pool, digestHolder, context, tempPath);
    }

    protected void createDeltaTask(boolean isDetectChange) throws IOException, ParserConfigurationException, SAXException
    {
        // The cast requires createFileTask to have run first and to have stored a
        // LotusNotesFileBackupJob in fileTask.
        localTask = new LotusNotesFileBackup(context, backupSet, sourceInfo, event, fileType, (LotusNotesFileBackupJob) fileTask);
    }

    /**
     * Initialize local copy task
     *
     * @param isDetectChange
     *        Does this backupset have detect change enabled
     * @throws IOException
     *         Problem in initializing the job
     * @throws ParserConfigurationException
     *         Problem in initializing the job
     * @throws SAXException
     *         Problem in initializing the job
     */
    protected void createLocalCopyTask(boolean isDetectChange) throws IOException, ParserConfigurationException, SAXException
    {
        // The flag passed here is the detect-change setting. The sibling jobs pass a purge flag in
        // this position.
        copyTask = new LotusNotesDatabaseBackup(context, backupSet, offsite, event, fileType, isDetectChange, copyOption, seedCopier);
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

            NotesStartRequest request =
                new NotesStartRequest(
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
                    // Do nothing
                }
                else
                {
                    // The server's reply becomes the exception message, so it shows in the logged
                    // start error.
                    throw new Exception(response);
                }
            }
        }
        catch (Exception e)
        {
            // Every failure, including connection errors, is reported as an interruption and is
            // not propagated, so this method always returns normally.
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
            NotesEndRequest cmd = new NotesEndRequest(userName, password, sessionId, destination, digestHolder.getDigest(), stopMessageKey, context);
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
     * Fails if the Lotus Notes module is not enabled
     */
    @SneakyThrows
    protected void onInit()
    {
        // @SneakyThrows lets this checked Exception escape undeclared, so init fails whenever the
        // module is disabled.
        if (!isRollForward())
        {
            throw new Exception(resource.getMessage("BS_LOTUS_NOTES_MODULE_NOT_ENABLED"));
        }
    }

    /**
     * Here "roll forward" only means the Notes module is enabled in the backup set options.
     */
    protected boolean isRollForward()
    {
        BackupSetOptions options = context.getBackupSetOptions();
        boolean isRollForward = options.isLotusNotesEnabled();
        return isRollForward;
    }
}
