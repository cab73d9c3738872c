/*
 * Runs a ShadowProtect backup on the RollForwardBackupTask hooks. At construction it picks the
 * spool folder through a ShadowProtectBackupSet path resolver. setupShadowCopy then announces the
 * backup, creates the upload task and runs SpoolShadowProtectLogic into that folder; it announces
 * the upload only if no SpoolFailed marker appears. sendStartRequest and logEndBackup talk to the
 * server as the session opens and closes, while onSkip closes a run with the still-running key and
 * a warning. createWorker scans the spool folder with a LocalFileScanner.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.rpc.EndBackup;
import com.ixdaria.obc.core.bset.rpc.ShadowLogStartRpc;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * <b>ShadowProtectBackupTask.java</b> 类完成ShadowProtect的备份.
 */
public class ShadowProtectBackupTask extends RollForwardBackupTask
{
	/**
	 * Field initializers run after super(...) returns, so this resolver sees backupSet and
	 * rollForwardTime as the superclass constructor left them; the constructor body then relies on
	 * it in resolveSpoolDir.
	 */
	private ShadowProtectBackupSet pathResolver = new ShadowProtectBackupSet(backupSet.getBaseDir(), rollForwardTime, backupSet);

	/** The folder the images are spooled to, set by resolveSpoolDir. */
	private File spoolDir;

	/**
	 * Construct a ShadowProtect backup task.
	 * 
	 * @param context BackupContext 实例
	 * @param bsName 备份集的名字
	 * @param rollForwardTime 备份时间字符串
	 * @param backupType 备份类型
	 * @param event 事件源
	 * @param runInfo 运行信息
	 * @exception java.io.IOException
	 */
	public ShadowProtectBackupTask(BackupContext context, String bsName, String rollForwardTime, String backupType, BackupSetEvent event, String runInfo) throws ShadowProtectNotAvailableException, IOException
	{
		super(context, bsName, rollForwardTime, backupType, event, runInfo);
		// Must follow super(...) and the field setup, because resolveSpoolFolder reads
		// pathResolver, backupSet and backupType.
		resolveSpoolDir();
	} // constructor

	protected void sendStartRequest()
	{
		if (cancelled)
		{
			return;
		}
		try
		{
			ClientCredentials cc = context.getCredentials();
			String userName = cc.getLoginName();
			String pwd = cc.getPassword();
			InputStream is = (new ShadowLogStartRpc(userName, pwd, backupSet.getName(), sessionName, getRpcMode(), runInfo.getId(), context)).send();
			try
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				try
				{
					String line = br.readLine();
					// Only an exact OK reply line is success; any other line, or null from an
					// empty stream, becomes the exception message and is reported below as an
					// interrupt rather than thrown.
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
				is.close();
			}
		}
		catch (Exception e)
		{
			String s = resource.getMessage("BS_LOG_START_ERROR", e.getMessage());
			event.fireInterruptedBySystemEvent(s);
		}
	} // end [sendStartRequest]

	protected void logEndBackup()
	{
		BackupSetSettings settings = context.getSettings();
		String host = settings.getUserName();
		String accountId = settings.getPassword();
		String bsName = backupSet.getId();
		try
		{
			EndBackup.ShadowProtect endBackup = new EndBackup.ShadowProtect(host, accountId, bsName, sessionName, runInfo.getId(), stopMessageKey, context);
			endBackup.log(event);
			backupSet.setLastBackupTime(System.currentTimeMillis());
			saveIndexFile(context);
		}
		catch (Exception e)
		{
			event.fireLogErrorEvent(e.getMessage());
		}
		event.fireLogEndLocalEvent(stopMessageKey);
	} // end [logEndBackup]

	protected void onSkip(String runId)
	{
		BackupSetSettings settings = context.getSettings();
		String host = settings.getUserName();
		String accountId = settings.getPassword();
		// The end record is logged with this still-running key in place of stopMessageKey, and the
		// same key drives the local end event and the stop message.
		String stillRunningKey = "BS_STILL_RUNNING";
		String bsName = backupSet.getId();
		try
		{
			EndBackup.ShadowProtect endBackup = new EndBackup.ShadowProtect(host, accountId, bsName, sessionName, runInfo.getId(), stillRunningKey, context);
			endBackup.log(event);
			backupSet.setLastBackupTime(System.currentTimeMillis());
			saveIndexFile(context);
		}
		catch (Exception e)
		{
			event.fireLogErrorEvent(e.getMessage());
		}
		event.fireLogEndLocalEvent(stillRunningKey);
		String m = resource.getMessage(stillRunningKey);
		reportStopResult(m);
		// Marks the task stopped and completes it with a warning, after the end record, last
		// backup time and index file have been handled.
		stopped = true;
		event.fireCompletedEvent("warn");
	} // end [onSkip]

	protected void createFileBackupTask()
	{
		fileBackupTask = new ShadowProtectRpcClasses(event, backupSet, sessionName, rateLimiter, runInfo, context, backupMode);
	} // end [createFileBackupTask]

	protected void createUploadTask(boolean spool)
	{
		uploadTask = new DefaultFileBackupSet(context, backupSet, remoteFileTree, event, (ShadowProtectRpcClasses) fileBackupTask);
	}

	protected void setupShadowCopy()
	{
		// Lowers the current thread's priority and leaves it lowered for the rest of the setup,
		// spooling included.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		String productVersion = AppConfig.productName + " (" + AppConfig.getVersion() + ")";
		String productVersionName = BackupContext.getProductInfo().getVersionName();
		String head = resource.getMessage(productVersionName, productVersion, "6.9.0.0");
		LogBackupEvent logEvent = new LogBackupEvent();
		logEvent.message = head;
		logEvent.pathInfo = "";
		logEvent.status = -1;
		event.fireLogBackupEvent(logEvent);
		event.fireLogLocalInfoEvent(head);
		event.fireLogInfoEvent(head);
		event.fireLogServerInfoEvent(head);
		event.fireStartBackupEvent("");
		event.fireLogStartLocalEvent("");

		createUploadTask(backupSet.isSpoolEnabled());
		String startSpoolMessage = resource.getMessage("BS_SHADOW_PROTECT_BACKUP_START_SPOOL");
		logEvent = new LogBackupEvent();
		logEvent.message = startSpoolMessage;
		logEvent.pathInfo = "";
		logEvent.status = -1;
		event.fireLogBackupEvent(logEvent);
		event.fireLogInfoEvent(startSpoolMessage);
		event.fireLogServerInfoEvent(startSpoolMessage);

		SpoolShadowProtectLogic spoolLogic = new SpoolShadowProtectLogic(context, backupSet.getName(), sessionName, backupType, event, pathResolver, spoolDir.getAbsolutePath());
		// Runs the spool on this thread, so the marker check below sees its finished result.
		spoolLogic.run();
		// The spool logic signals failure with a "SpoolFailed" file under the set's job
		// directory/sessionName (SpoolShadowProtectLogic.reportGenerateFailed).
		File rpcSession = new File(backupSet.getJobDirectory(), sessionName);
		File spoolFailedFile = new File(rpcSession, "SpoolFailed");
		if (spoolFailedFile.exists())
		{
			// Deleting the marker keeps it from being seen again; the stop key becomes the
			// with-error result and the method returns before the upload-start message.
			spoolFailedFile.delete();
			stopMessageKey = "BS_STOP_SUCCESS_WITH_ERROR";
			return;
		}
		String startUploadMessage = resource.getMessage("BS_SHADOW_PROTECT_BACKUP_START_UPLOAD");
		logEvent = new LogBackupEvent();
		logEvent.message = startUploadMessage;
		logEvent.pathInfo = "";
		logEvent.status = -1;
		event.fireLogBackupEvent(logEvent);
		event.fireLogInfoEvent(startUploadMessage);
		event.fireLogServerInfoEvent(startUploadMessage);
	}

	protected void createSeedLoadTask(boolean seedload)
	{
		seedLoadTask = new MySqlRestoreSet(context, backupSet, localFileTree, event, seedload, offsiteEnabled, localBackupTask);
	}

	protected void onPrepare()
	{
		try
		{
			if (!supportsLocalCopy())
			{
				throw new Exception("BS_SHADOW_PROTECT_MODULE_NOT_ENABLED");
			}
		}
		catch (Exception e)
		{
			throw sneakyThrow(e);
		}
	} // onPrepare

	protected boolean supportsLocalCopy()
	{
		// 只需判断模块是否可用
		boolean flag = context.isPaidEdition() && context.getSettings().isShadowProtectEnabled();
		return flag;
	}

	protected BackupFileSource createWorker() throws IOException
	{
		// The scanner gets the spool folder chosen at construction, the same path handed to the
		// spool logic.
		return new LocalFileScanner(resource, backupSet, event, rollForwardTime, supportsLocalCopy(), spoolDir);
	}

	protected void resolveSpoolDir()
	{
		this.spoolDir = resolveSpoolFolder();
	}

	public File resolveSpoolFolder()
	{
		// The baremetal directory and set name are joined with no separator, unlike the root path
		// below, so the name only becomes a child folder if the directory string already ends in
		// one.
		String bMetalDir = new StringBuffer().append(pathResolver.getBaremetalDir()).append(backupSet.getName()).toString();
		File f = new File(bMetalDir);
		if (FileOps.exists(f)) // destination exists
		{
			// An existing baremetal folder is reused unless backupType is DATABASE; in that case
			// its parent is emptied by FileOps.cleanDir and the root-path folder is returned
			// instead.
			if ("DATABASE".equals(backupType))
			{
				FileOps.cleanDir(f.getParentFile());
			}
			else
			{
				return f;
			}
		}

		// Reached when the baremetal folder is missing or was cleaned: returns root path,
		// separator and set name, without checking that it exists.
		String rootPath = new StringBuffer().append(pathResolver.getRootPath()).append(File.separator).append(backupSet.getName()).toString();
		f = new File(rootPath);
		return f;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// Erasure makes the cast a no-op, so the checked exception escapes onPrepare undeclared.
		throw (T) thrown;
	}
}
