package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.CoreConfig;

/**
 * Same request as UpdatedFile, for a backup set of the Oracle database type. Only the stub base path changes, here
 * to that type's path.
 */
public class UpdatedFile$OracleDB extends UpdatedFile
{
	public UpdatedFile$OracleDB(String backupSet, String host, String loginName, String backupJob, int seq, BackupContext context)
	{
		super(backupSet, host, loginName, backupJob, seq, context);
	}

	public String getStubURI()
	{
		String uri = super.getStubURI();
		return CoreConfig.getServerPaths().getOracleDbPath() + uri.substring(uri.lastIndexOf('/', uri.indexOf('?')) + 1);
	}
}
