package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Asks the server to add a backup set of the given ID to a user's profile, as the purge request
 * of the same tools asks it to empty one: the set is there afterwards, a set already there is
 * kept as it is. Success requires the first reply line to be exactly "&lt;Reply&gt;&lt;OK/&gt;&lt;/Reply&gt;".
 */
public class AddBackupSetRequest extends ServerRequest
{
	private String user, backupSetId;

	public AddBackupSetRequest(String user, String password, String backupSetId, String protocol, String host,
		BackupContext context)
	{
		super(user, password, protocol, host, backupSetId, "", context);

		this.user = user;
		this.backupSetId = backupSetId;
	}

	public String getStubURI()
	{
		return "/obs/debug/bfs/addBackupSet.do?user=" + user + "&backupSetID=" + backupSetId;
	}

	/**
	 * Sends the request; any reply but OK is thrown as the server's error.
	 */
	public void execute(BackupSetEvent event) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(send()));
		try
		{
			String reply = in.readLine();
			if (!"<Reply><OK/></Reply>".equals(reply))
			{
				throw new IOException(BackupContext.getMessages().getMessage("BS_LOG_SERVER_ERROR", reply));
			}
		}
		finally
		{
			in.close();
		}
	}
}
