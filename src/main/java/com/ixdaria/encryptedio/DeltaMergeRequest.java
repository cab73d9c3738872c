package com.ixdaria.encryptedio;

import com.ixdaria.obc.core.BackupContext;

/**
 * Asks the server to merge the deltas of a backup set's files into their full copies, as the
 * set's merge setting tells. The server replies "<Reply><OK/></Reply>" when it takes the request.
 */
public class DeltaMergeRequest extends ServerRequest
{
	public DeltaMergeRequest(BackupContext context, String loginName, String password, String backupSetId, String mergeSetting)
	{
		super(loginName, password, context);
		add("backupSetID", backupSetId);
		add("MERGE_SETTING", mergeSetting);
	}

	public String getStubURI()
	{
		return getRPCPathStubURI("DeltaMerge");
	}
}
