/*
 * Runs an Oracle database backup on the RollForwardBackupTask hooks. The constructor turns the
 * roll-forward time into a millisecond start time. It then builds a ClassCheck engine from the
 * set's Oracle host, service name, port, user, password and folder, and onStart starts that engine
 * with the same time. createWorker builds a second, separate ClassCheck with the same settings for
 * the OracleWorker it returns. The create methods supply the Oracle-specific request, upload and
 * seed-load tasks.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.rpc.EndBackup;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;

/**
 * <p> Oracle数据库备份任务类，继承 <b>RollForwardBackupTask</b> 类。
 */
public class OracleDbBackupTask extends RollForwardBackupTask
{
	private long startTime;

	private ClassCheck engine;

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
	public OracleDbBackupTask(BackupContext context, String jobName, String rollForwardTime, String backupType, BackupSetEvent event, String runInfo)
		throws IOException, SQLException
	{
		super(context, jobName, rollForwardTime, backupType, event, runInfo);
		Date d = DateFormatter.parse(rollForwardTime, "yyyy-MM-dd-HH-mm-ss");
		// If DateFormatter.parse returns null for the yyyy-MM-dd-HH-mm-ss string, the current time
		// is used instead, so startTime is always set.
		startTime = d == null ? System.currentTimeMillis() : d.getTime();
		String uid = backupSet.getDbUser();
		String pw = backupSet.getDbPassword();
		String oracleHost = backupSet.getOracleHost();
		String sid = backupSet.getServiceName();
		String port = backupSet.getOraclePort();
		File f = new File(backupSet.getBaseDir(), backupSet.getName());
		engine = new ClassCheck(context, oracleHost, sid, port, uid, pw, f.getAbsolutePath(), startTime);
	} // constructor

	protected void onStart()
	{
		try
		{
			if (engine != null)
			{
				engine.start(startTime);
			}
		}
		catch (Exception e)
		{
			throw e;
		}

	}

	protected void createFileBackupTask()
	{
		fileBackupTask = new OracleRpcClasses(event, backupSet, sessionName, rateLimiter, runInfo, context, backupMode);
	} // end [createFileBackupTask]

	protected void createUploadTask(boolean spool)
	{
		// The upload task needs the file backup task as an OracleRpcClasses, as built by
		// createFileBackupTask; any other type there would fail this cast.
		uploadTask = new OracleHandler(context, backupSet, remoteFileTree, event, backupType, (OracleRpcClasses) fileBackupTask);
	} // createUploadTask

	protected void createSeedLoadTask(boolean seedload)
	{
		seedLoadTask = new OracleRunner(context, backupSet, localFileTree, event, backupType, seedload, offsiteEnabled, localBackupTask);
	}

	protected void logEndBackup()
	{
		BackupSetSettings settings = context.getSettings();
		String host = settings.getUserName();
		String accountId = settings.getPassword();
		String bsName = backupSet.getId();
		try
		{
			EndBackup.OracleDB endBackup = new EndBackup.OracleDB(host, accountId, bsName, sessionName, runInfo.getId(), stopMessageKey, context);
			endBackup.log(event);
			backupSet.setLastBackupTime(System.currentTimeMillis());
			// The last backup time and the index file change only when the end record logs without
			// error; the local end event below fires either way.
			saveIndexFile(context);
		}
		catch (Exception e)
		{
			event.fireLogErrorEvent(e.getMessage());
		}
		event.fireLogEndLocalEvent(stopMessageKey);
	} // end [logEndBackup]

	protected void onPrepare()
	{
		try
		{
			if (!supportsLocalCopy())
			{
				// Unless the paid edition has Oracle enabled, preparation fails with the resolved
				// BS_ORACLE_MODULE_NOT_ENABLED message, rethrown unchecked through sneakyThrow.
				throw new Exception(resource.getMessage("BS_ORACLE_MODULE_NOT_ENABLED"));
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
		boolean flag = context.isPaidEdition() && context.getSettings().isOracleEnabled();
		return flag;
	}

	protected BackupFileSource createWorker() throws IOException, SQLException
	{
		String uid = backupSet.getDbUser();
		String pw = backupSet.getDbPassword();
		String oracleHost = backupSet.getOracleHost();
		String sid = backupSet.getServiceName();
		String port = backupSet.getOraclePort();
		File f = new File(backupSet.getBaseDir(), backupSet.getName());
		// A fresh engine is built here rather than reusing the field, but with the same settings
		// and startTime.
		ClassCheck oracleEngine = new ClassCheck(context, oracleHost, sid, port, uid, pw, f.getAbsolutePath(), startTime);
		return new OracleWorker(resource, backupSet, event, rollForwardTime, supportsLocalCopy(), oracleEngine);
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// Erasure makes the cast do nothing at run time, so any Throwable leaves unchanged without
		// a throws clause.
		throw (T) thrown;
	}
}
