/*
 * Runs a system state backup in one of two modes chosen at construction. When AppConfig's
 * noVssMode, noNtBackupMode or noWbadminMode is set, the constructor builds a SystemBackupCmd
 * delegate and most hooks forward to it. Otherwise it builds a SystemStateAvailability engine, and
 * those hooks fall back to the RollForwardBackupTask behaviour. The request, upload and seed-load
 * tasks, the start request, the end log and the preparation check are the same in both modes.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.afc.microsoft.SystemStateExpt;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.rpc.EndBackup;
import com.ixdaria.obc.core.bset.rpc.SystemStateLogStartRpc;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import com.ixdaria.obc.core.bset.file.RequestGenerator;

/**
 * <p> System State备份任务类，继承 <B>RollForwardBackupTask</B> 类。
 */
public class SystemStateBackupTask3 extends RollForwardBackupTask
{
	/**
	 * Non-null only in the plain file backup mode; the delegating methods below test it to choose
	 * their path.
	 */
	SystemBackupCmd delegate = null;

	/**
	 * Set only in engine mode; stays null when the delegate is used.
	 */
	private SystemStateAvailability engine = null;

	private long startTime;

	/**
	 * 构造器
	 * 
	 * @param context 执行备份时所需配置参数
	 * @param jobName job名称
	 * @param rollForwardTime 备份时间字符串 (yyyy-MM-dd-HH-mm-ss)
	 * @param backupType 备份类型
	 * @param event 事件源
	 * @param runInfo 运行信息
	 * @exception java.io.IOException
	 */
	public SystemStateBackupTask3(BackupContext context, String jobName, String rollForwardTime, String backupType, BackupSetEvent event, String runInfo)
		throws SystemStateExpt.SystemStateNotAvailable, IOException
	{
		super(context, jobName, rollForwardTime, backupType, event, runInfo);

		if (AppConfig.noVssMode || AppConfig.noNtBackupMode || AppConfig.noWbadminMode) // use plain file backup in these modes
		{
			try
			{
				// tempPath is pointed at the set's base directory before the delegate is built.
				tempPath = backupSet.getBaseDir();

				delegate = new SystemBackupCmd(context, jobName, rollForwardTime, backupType, event, runInfo);
				// These copy the seed-load and upload tasks as they stand once super(...) has
				// returned; uploadFiles copies the current ones again before forwarding.
				delegate.seedLoadTask = seedLoadTask;
				delegate.uploadTask = uploadTask;
			}
			catch (Exception e)
			{
				// Any failure building the delegate becomes an IOException carrying only the
				// original message.
				throw new IOException(e.getMessage());
			}
		}
		else
		{
			Date d = DateFormatter.parse(rollForwardTime, "yyyy-MM-dd-HH-mm-ss");
			// A null parse result falls back to the current time.
			startTime = d == null ? System.currentTimeMillis() : d.getTime();
			File f = new File(backupSet.getBaseDir(), backupSet.getName());
			engine = new SystemStateAvailability(context, f.getAbsolutePath(), startTime);
		}
	} // constructor

	protected void onStart()
	{
		if (delegate != null)
		{
			delegate.onStart();
		}
		else
		{
			if (engine != null)
			{
				// In engine mode the only start step is engine.deleteBackupPath(0).
				engine.deleteBackupPath(0);
			}
		}
	}

	protected void createFileBackupTask()
	{
		fileBackupTask = new RequestGenerator(event, backupSet, sessionName, rateLimiter, runInfo, context, backupMode);
	} // end [createFileBackupTask]

	protected void createUploadTask(boolean tempFlag)
	{
		uploadTask = new SystemStateFileBackupSet(context, backupSet, remoteFileTree, event, fileBackupTask);

	} // createUploadTask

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
			InputStream is = (new SystemStateLogStartRpc(userName, pwd, backupSet.getId(), sessionName, getRpcMode(), runInfo.getId(), context)).send();
			try
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				try
				{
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
			EndBackup.SystemState endBackup = new EndBackup.SystemState(host, accountId, bsName, sessionName, runInfo.getId(), stopMessageKey, context);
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

	protected void createSeedLoadTask(boolean tempFlag)
	{
		seedLoadTask = new SystemStateRestoreSet(context, backupSet, localFileTree, event, tempFlag, offsiteEnabled, localBackupTask);
	}

	protected void setupShadowCopy() throws MSVMExpt, IOException
	{
		if (delegate != null)
		{
			delegate.setupShadowCopy();
		}
		else
		{
			super.setupShadowCopy();
		}
	}

	protected void uploadFiles(BackupFileSource fileBackupTask, ArrayList remoteFileTree, BackupSetChangeFile backupSetChangeFile) throws IOException
	{
		if (delegate != null)
		{
			// The delegate's upload task is replaced by the change file passed in, and its
			// seed-load task is refreshed, so it uploads with this run's objects.
			delegate.uploadTask = backupSetChangeFile;
			delegate.seedLoadTask = seedLoadTask;
			delegate.uploadFiles(fileBackupTask, remoteFileTree, backupSetChangeFile);
		}
		else
		{
			super.uploadFiles(fileBackupTask, remoteFileTree, backupSetChangeFile);
		}
	}

	protected String getSchedulerLabel()
	{
		if (delegate != null)
		{
			return delegate.getSchedulerLabel();
		}
		else
		{
			return super.getSchedulerLabel();
		}
	}

	protected boolean shouldSkipRun(RunningBackupInfo event)
	{
		if (delegate != null)
		{
			return delegate.shouldSkipRun(event);
		}
		else
		{
			return super.shouldSkipRun(event);
		}
	}

	protected void skipRunning(String runId)
	{
		if (delegate != null)
		{
			delegate.skipRunning(runId);
		}
		else
		{
			super.skipRunning(runId);
		}
	}

	protected void cleanupAfterBackup()
	{
		if (delegate != null)
		{
			delegate.cleanupAfterBackup();
		}
		else
		{
			super.cleanupAfterBackup();
		}
	}

	protected BackupFileSource createWorker() throws IOException, SQLException
	{
		if (delegate != null)
		{
			return delegate.createWorker();
		}
		else
		{
			return super.createWorker();
		}
	}

	protected void onPrepare()
	{
		try
		{
			if (!supportsLocalCopy())
			{
				// Preparation fails with the resolved BS_SYSSTATE_NOT_SUPPORTED message unless
				// supportsLocalCopy holds, rethrown unchecked.
				throw new Exception(resource.getMessage("BS_SYSSTATE_NOT_SUPPORTED"));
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
		boolean flag = context.isPaidEdition();
		// Unlike the MySQL, Oracle and ShadowProtect tasks, only the paid edition is checked here,
		// with no module setting.
		return flag;
	}

	protected void logBackupStart()
	{
		// Only the delegate logs a backup start; in engine mode this does nothing and does not
		// call the superclass.
		if (delegate != null)
		{
			delegate.logBackupStart();
		}
	}

	protected void onFinish()
	{
		if (delegate != null)
		{
			delegate.onFinish();
		}
		else
		{
			super.onFinish();
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// Erasure turns the cast into a no-op, so the checked exception leaves onPrepare as it is.
		throw (T) thrown;
	}

}
