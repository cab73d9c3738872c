package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.CoreConfig;

/**
 * Same request as CopyFile, for a backup set of the Oracle database type. Only the stub base path changes, here
 * to that type's path.
 */
public class CopyFile$OracleDB extends CopyFile
{
	public CopyFile$OracleDB(String backupSet, String host, String loginName, String backupJob, int seq, BackupContext context)
	{
		super(backupSet, host, loginName, backupJob, seq, context);
	}

	public String getStubURI()
	{
		String uri = super.getStubURI();
		return CoreConfig.getServerPaths().getOracleDbPath() + uri.substring(uri.lastIndexOf('/', uri.indexOf('?')) + 1);
	}
}
