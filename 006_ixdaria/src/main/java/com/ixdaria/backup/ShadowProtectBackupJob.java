/*
 * Runs a ShadowProtect backup as an upload job. prepareShadowCopy announces the start and applies
 * the restore list, then spools volume data through a TempFileCleaner. It checks a SpoolFailed
 * marker in the working directory to decide whether to go on to upload. sendStartCommand asks the
 * server to begin and accepts only an exact OK reply. completeBackupSet and onSkip both send the
 * ShadowProtect end command, and onSkip also marks the job stopped with a warning. The hooks plug
 * in ShadowProtect-specific processor, monitor and reporter objects and a plain file-system
 * scanner. onInit blocks the job unless the ShadowProtect option is enabled.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.obc.core.AppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ShadowProtectBackupJob extends UploadBackupTask
{
    public ShadowProtectBackupJob(AppContext cx, String userName, String fn, String password,
                                  BackupSetEvent listener, String rollback) throws IOException
    {
        this(cx, userName, fn, password, listener, rollback, false);
    }

    public ShadowProtectBackupJob(AppContext cx, String userName, String fn, String password,
                                  BackupSetEvent listener, String rollback, boolean forRemote)
      throws IOException
    {
        super(cx, userName, fn, password, listener, rollback);
    }

    protected void sendStartCommand()
    {
        // A cancelled job sends no start request at all.
        if (cancelled)
            return;
        try
        {
            BackupSetConnection connection = context.getConnection();
            String host = connection.getHost();
            String account = connection.getAccount();
            ShadowProtectStartRequest startRequest = new ShadowProtectStartRequest(host, account,
              backupSet.getId(), destination, getUploadMode(), digestHolder.getDigest(), context);
            InputStream inputStream = startRequest.getResponseStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String response;
            try
            {
                // Only the first line of the reply is read. The finally block closes the reader
                // even if readLine throws.
                response = br.readLine();
            }
            finally
            {
                br.close();
            }
            // Any other first line is raised as the exception message. This includes null when the
            // stream is empty, so the catch below reports the server's text.
            if (!"<Reply><OK/></Reply>".equals(response))
            {
                throw new Exception(response);
            }
        }
        catch (Exception e)
        {
            // Errors are not rethrown. They become an interrupted-by-system event with the
            // localized start-error message.
            String msg = resource.getMessage("BS_LOG_START_ERROR", e.getMessage());
            event.fireInterruptedBySystemEvent(msg);
        }
    }

    protected void completeBackupSet()
    {
        BackupSetOptions options = context.getOptions();
        String userName = options.getUserName();
        String password = options.getPassword();
        String bset = backupSet.getId();

        try
        {
            ShadowProtectEndBackupCommand endCommand = new ShadowProtectEndBackupCommand(userName, password, bset,
              destination, digestHolder.getDigest(), stopMessageKey, context);
            endCommand.execute(event);

            backupSet.setLastBackupTime(System.currentTimeMillis());
            prepareOutputFile(context);
        }
        catch (Exception e)
        {
            event.fireLogErrorEvent(e.getMessage());
        }

        event.fireLogEndLocalEvent(stopMessageKey);

    }

    /**
     * Ends a skipped run on the server with the fixed key BS_STILL_RUNNING in place of
     * stopMessageKey, using the same success and failure handling as completeBackupSet. It then
     * logs the localized warning, sets stopped and reports completion as "warn".
     */
    protected void onSkip(String reason) 
    {
		BackupSetOptions options = context.getOptions();
		String userName = options.getUserName();
		String password = options.getPassword();
		String result = "BS_STILL_RUNNING";
		String bset = backupSet.getId();

		try
		{
			ShadowProtectEndBackupCommand endCommand =
					new ShadowProtectEndBackupCommand(userName, password, bset, destination,
							digestHolder.getDigest(), result, context);
			endCommand.execute(event);

			backupSet.setLastBackupTime(System.currentTimeMillis());
			prepareOutputFile(context);
		}
		catch (Exception e)
		{
			event.fireLogErrorEvent(e.getMessage());
		}

		event.fireLogEndLocalEvent(result);

		String warning = resource.getMessage(result);
		logStopResult(warning);
		// stopped is set only after the end command and log events have fired.
		stopped = true;
		event.fireCompletedEvent("warn");
    }

	@Override
	protected void createFileTask() 
	{
        processor = new ShadowProtectFileSet(event, backupSet, destination, pool, digestHolder,
                context, tempPath);
	}

    protected void createDeltaTask(boolean forRemote)
            throws IOException, ParserConfigurationException, SAXException
    {
		// Requires createFileTask to have run first, since the processor must be a
		// ShadowProtectFileSet for this cast.
		monitor = new ShadowProtectDatabaseBackup(context, backupSet, monitorEnabled, event,
				(ShadowProtectFileSet)processor);
    }

    @Override
    protected void prepareShadowCopy() throws ShadowProtectNotInstalledException 
    {
		// The priority change stays on the current thread after this method returns.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		String version = AppConfig.productName + " (" + AppConfig.getVersion() + ")";
		String result = AppContext.getProduct().getStartMessageKey();
		// The start message is formatted with the product name and version plus a fixed string
		// argument.
		String msg = resource
				.getMessage(result, version, "6.3.0.0");
		event.fireLogInfoEvent(msg);
		// The same text is sent to the info log, the backup log event (code -1), the server log
		// and the local log.
		LogBackupEvent logEvent = new LogBackupEvent();
		logEvent.message = msg;
		logEvent.detail = "";
		logEvent.code = -1;
		event.fireLogBackupEvent(logEvent);
		event.fireLogServerInfoEvent(msg);
		event.fireLogLocalInfoEvent(msg);
		event.fireStartBackupEvent("");
		event.fireLogStartLocalEvent("");

		ArrayList restoreList = backupSet.getRestoreList();
		// The restore list is applied before any spooling starts.
		applyRestoreList(restoreList);

		// Spool files
		msg = resource.getMessage("BS_SHADOW_PROTECT_BACKUP_START_SPOOL");
		event.fireLogInfoEvent(msg);
		logEvent = new LogBackupEvent();
		logEvent.message = msg;
		logEvent.detail = "";
		logEvent.code = -1;
		event.fireLogBackupEvent(logEvent);
		event.fireLogServerInfoEvent(msg);

		ShadowProtectVolume spv =
				new ShadowProtectVolume(backupSet.getSpoolDirectory(), helper, backupSet);
		TempFileCleaner fileCleaner =
				new TempFileCleaner(context, backupSet.getId(), destination, fileType, event, spv);
		// run() is called directly, so cleaning and spooling finish on this thread before the
		// marker check below.
		fileCleaner.run();

        File spoolRoot = new File(backupSet.getWorkingDirectory(), destination);
        File spoolFailed = new File(spoolRoot, "SpoolFailed");
        // If spooling left a SpoolFailed file, it is removed so the next run starts clear. The run
        // then ends with BS_STOP_SUCCESS_WITH_ERROR, and the upload-start messages are skipped.
        if(spoolFailed.exists())
        {
            // Reset the flag
            spoolFailed.delete();
            stopMessageKey = "BS_STOP_SUCCESS_WITH_ERROR";
            return;
        }

		msg = resource.getMessage("BS_SHADOW_PROTECT_BACKUP_START_UPLOAD");
		event.fireLogInfoEvent(msg);
		logEvent = new LogBackupEvent();
		logEvent.message = msg;
		logEvent.detail = "";
		logEvent.code = -1;
		event.fireLogBackupEvent(logEvent);
		event.fireLogServerInfoEvent(msg);
    }

	@Override
	protected void createLocalCopyTask(boolean forRemote) throws IOException, ParserConfigurationException, SAXException
	{
		reporter = new ShadowProtectDiffBackup(context, backupSet, localScan, event, forRemote, offsite, schedule);
	}

	@Override
    protected void onInit()
    {
		// Make sure we have the correct enterprise module registered
		try
		{
			// isRollForward here reads the ShadowProtect option, not a roll-forward setting.
			if(!isRollForward())
			{
				throw new Exception("BS_SHADOW_PROTECT_MODULE_NOT_ENABLED");
			}
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
    }

	@Override
	protected boolean isRollForward() {
		return context.getOptions().isShadowProtectEnabled();
	}

	@Override
	protected BackupSource initTasks() throws IOException {
		// A generic file-system scanner is used, built with the ShadowProtect-enabled flag.
		return new FileSystemScanner(resource, backupSet, event, helper, isRollForward());
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
