package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.encryptedio.RetryingSender;
import com.ixdaria.encryptedio.ServerRequest;
import com.ixdaria.obc.core.BackupContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads the index the server keeps of a backup set's files at a destination. The service
 * name is a guess: nothing in the code names it.
 */
public class BdbDownloader extends ServerRequest
{
	public BdbDownloader(String loginName, String password, String backupSetId, int destinationId, BackupContext context)
	{
		super(loginName, password, context);
		add("BACKUP_SET", backupSetId);
		add("DESTINATION", Integer.toString(destinationId));
	}

	public String getStubURI()
	{
		return getRPCPathStubURI("GetIndex");
	}

	/** The index file's bytes, sent again while the server can't be reached. */
	public static InputStream open(String loginName, String password, String backupSetId, int destinationId, BackupContext context)
		throws IOException
	{
		return new RetryingSender(new BdbDownloader(loginName, password, backupSetId, destinationId, context)).openStream();
	}
}
