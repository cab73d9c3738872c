package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.CoreConfig;

/**
 * Same request as UpdatedFile, for a backup set of the ShadowProtect type. Only the stub base path changes, here
 * to that type's path.
 */
public class UpdatedFile$ShadowProtect extends UpdatedFile
{
	public UpdatedFile$ShadowProtect(String backupSet, String host, String loginName, String backupJob, int seq, BackupContext context)
	{
		super(backupSet, host, loginName, backupJob, seq, context);
	}

	public String getStubURI()
	{
		String uri = super.getStubURI();
		return CoreConfig.getServerPaths().getShadowProtectPath() + uri.substring(uri.lastIndexOf('/', uri.indexOf('?')) + 1);
	}
}
