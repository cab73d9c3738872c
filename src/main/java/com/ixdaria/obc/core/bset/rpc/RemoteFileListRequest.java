package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.BackupContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * The file list of a backup set as it stands on the server (its job "Current"), which an upload
 * fetches before it sends its files.
 */
public class RemoteFileListRequest extends ListFilesRequest
{
	public RemoteFileListRequest(String loginName, String password, String backupSetId, int destinationId, BackupContext context)
	{
		super(loginName, password, backupSetId, "Current", destinationId, context);
	}

	/**
	 * @return the server's reply, deflated
	 */
	public static InputStream download(String loginName, String password, String backupSetId, int destinationId, BackupContext context)
		throws IOException
	{
		InputStream in = new RemoteFileListRequest(loginName, password, backupSetId, destinationId, context).send();
		if (in == null)
		{
			throw new IOException("[RemoteFileListRequest.download] No backup server is set");
		}
		return in;
	}
}
