package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.encryptedio.ServerRequest;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.CoreConfig;
import com.ixdaria.obc.core.RpcConstants;

/**
 * Tells the server that a backup job of a Lotus Domino set starts, under the server's path of that
 * set type; the server answers "<Reply><OK/></Reply>" when it logs the job.
 */
public class DominoLogStartRpc extends ServerRequest
{
	/**
	 * The start of the job with that ID of the set at that job time.
	 */
	public DominoLogStartRpc(String loginName, String password, String backupSet, String backupJob, BackupMode backupMode,
					int backupJobId, BackupContext context)
	{
		super(loginName, password, context);
		add("bset", backupSet);
		add("job", backupJob);
		add("BACKUP_JOB_MODE", backupMode.getValue());
		add("id", Integer.toString(backupJobId));
	}

	public String getStubURI()
	{
		return CoreConfig.getServerPaths().getDominoPath() + "LogStartBackup." + RpcConstants.rpcSuffix;
	}
}
