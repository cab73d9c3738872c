package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.encryptedio.ServerRequest;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.CoreConfig;
import com.ixdaria.obc.core.RpcConstants;

/**
 * Tells the server that a backup job of an Exchange Server set starts, under the server's path of that
 * set type; the server answers "<Reply><OK/></Reply>" when it logs the job.
 */
public class MsExchangeStartRequest extends ServerRequest
{
	/**
	 * The start of the job with that ID of the set at that job time.
	 */
	public MsExchangeStartRequest(String loginName, String password, String backupSet, String backupJob, BackupMode backupMode,
					int backupJobId, BackupContext context)
	{
		this(loginName, password, backupSet, backupJob, backupMode, context);
		add("id", Integer.toString(backupJobId));
	}

	/**
	 * The start of the job of the set at that job time, written to the job's log of that name.
	 */
	public MsExchangeStartRequest(String loginName, String password, String backupSet, String backupJob, BackupMode backupMode,
				String logName, BackupContext context)
	{
		this(loginName, password, backupSet, backupJob, backupMode, context);
		add("log", logName);
	}

	private MsExchangeStartRequest(String loginName, String password, String backupSet, String backupJob, BackupMode backupMode,
				BackupContext context)
	{
		super(loginName, password, context);
		add("bset", backupSet);
		add("job", backupJob);
		add("BACKUP_JOB_MODE", backupMode.getValue());
	}

	public String getStubURI()
	{
		return CoreConfig.getServerPaths().getExchangePath() + "LogStartBackup." + RpcConstants.rpcSuffix;
	}
}
