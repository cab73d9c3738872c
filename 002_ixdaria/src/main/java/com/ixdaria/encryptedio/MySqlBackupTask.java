/*
 * Runs a MySQL backup by filling in the RollForwardBackupTask hooks. The constructor builds a
 * DbHandler from the backup set's database host, user, password and folder, and onStart hands it
 * the roll-forward time. The create methods supply the request, upload and seed-load tasks.
 * onPrepare rejects the run unless the paid edition has MySQL enabled. sendStartRequest registers
 * the session with the server, and logEndBackup records the end, the last backup time and the
 * index file.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.rpc.EndBackup;
import com.ixdaria.obc.core.bset.rpc.MySqlLogStartRpc;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import com.ixdaria.obc.core.bset.file.RequestGenerator;

/**
 * <b>MySqlBackupTask.java</b> 类完成MySQL数据库的备份, 继承<b>RollForwardBackupTask</b>.
 */
public class MySqlBackupTask extends RollForwardBackupTask
{

	private DbHandler engine; // DbHandler实例

	/**
	 * 构造一个MySQL backup task.
	 * 
	 * @param context BackupContext 实例
	 * @param bsName 备份集的名字
	 * @param rollForwardTime 备份时间字符串
	 * @param backupType 备份类型
	 * @param event 事件源
	 * @param runInfo 运行信息
	 * @exception java.io.IOException
	 */
	public MySqlBackupTask(BackupContext context, String bsName, String rollForwardTime, String backupType, BackupSetEvent event, String runInfo)
		throws IOException
	{
		this(context, bsName, rollForwardTime, backupType, event, runInfo, false);
	}

	/**
	 * 构造一个MySQL backup task.
	 * 
	 * @param context BackupContext 实例
	 * @param bsName 备份集的名字
	 * @param rollForwardTime 备份时间字符串
	 * @param backupType 备份类型
	 * @param event 事件源
	 * @param runInfo 运行信息
	 * @param local 未使用
	 * @exception java.io.IOException
	 */
	public MySqlBackupTask(BackupContext context, String bsName, String rollForwardTime, String backupType, BackupSetEvent event, String runInfo, boolean local)
		throws IOException
	{
		super(context, bsName, rollForwardTime, backupType, event, runInfo);
		// The engine works under the backup set's baseDir/name folder, passed to it as an absolute
		// path.
		File f = new File(backupSet.getBaseDir(), backupSet.getName());
		String host = backupSet.getDbHost();
		String user = backupSet.getDbUser();
		String pwd = backupSet.getDbPassword();
		engine = new DbHandler(host, user, pwd, f.getAbsolutePath(), this.rollForwardTime, backupSet, event);
	} // constructor

	protected void onStart()
	{
		// The engine receives the roll-forward time string as it is, not a parsed millisecond
		// start time as the Oracle task uses.
		engine.start(rollForwardTime);
	}

	protected void createFileBackupTask()
	{
		fileBackupTask = new RequestGenerator(event, backupSet, sessionName, rateLimiter, runInfo, context, backupMode);
	} // end [createFileBackupTask]

	protected void createUploadTask(boolean spool)
	{
		uploadTask = new BackupFileHandler(context, backupSet, remoteFileTree, event, backupType, fileBackupTask);

	} // createUploadTask

	protected void createSeedLoadTask(boolean seedload)
	{
		seedLoadTask = new BackupRunner(context, backupSet, localFileTree, event, backupType, seedload, offsiteEnabled, localBackupTask);
	}

	protected void sendStartRequest()
	{
		if (cancelled)
		{
			// A cancelled task sends no start request at all.
			return;
		}
		try
		{
			ClientCredentials cc = context.getCredentials();
			String userName = cc.getLoginName();
			String pwd = cc.getPassword();
			InputStream is = (new MySqlLogStartRpc(userName, pwd, backupSet.getId(), sessionName, getRpcMode(), runInfo.getId(), context)).send();
			try
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				try
				{
					String line = br.readLine();
					// Only an exact OK reply on the first line counts as success; any other line,
					// or null from an empty stream, is thrown with that line as its message and
					// lands in the catch below.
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
			// A failed start request does not propagate; it interrupts the backup through the
			// event source with the formatted error text.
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
			EndBackup.MySQL endBackup = new EndBackup.MySQL(host, accountId, bsName, sessionName, runInfo.getId(), stopMessageKey, context);
			endBackup.log(event);
			// The last backup time and the index file are updated only if the end record was
			// logged without an exception.
			backupSet.setLastBackupTime(System.currentTimeMillis());
			saveIndexFile(context);
		}
		catch (Exception e)
		{
			event.fireLogErrorEvent(e.getMessage());
		}
		// Fired whether or not logging the end failed.
		event.fireLogEndLocalEvent(stopMessageKey);
	} // end [logEndBackup]

	protected void onPrepare()
	{
		try
		{
			if (!supportsLocalCopy())
			{
				throw new Exception(resource.getMessage("BS_MYSQL_MODULE_NOT_ENABLED"));
			}
		}
		catch (Exception e)
		{
			// sneakyThrow lets the checked exception leave a method that declares none; writing it
			// as a throw statement tells the compiler this path ends here.
			throw sneakyThrow(e);
		}
	} // onPrepare

	protected boolean supportsLocalCopy()
	{
		// 只需判断模块是否可用
		boolean flag = context.isPaidEdition() && context.getSettings().isMySqlEnabled();
		return flag;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// Type erasure makes the cast a no-op at run time, so the original exception is thrown
		// unchanged.
		throw (T) thrown;
	}
}
