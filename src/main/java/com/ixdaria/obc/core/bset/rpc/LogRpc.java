package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.ServerRequest;
import com.ixdaria.obc.core.BackupContext;

import java.io.IOException;

/**
 * A message of a backup job written to the server's log of the backup set: the set's ID ("bset"),
 * the job and the text. A reply other than "<Reply><OK/></Reply>" is logged as an error.
 */
public abstract class LogRpc extends ServerRequest
{
	public LogRpc(String loginName, String password, String backupSetId, String backupJob, String message, BackupContext context)
	{
		super(loginName, password, context);
		add("bset", backupSetId);
		add("BACKUP_JOB", backupJob);
		add("MESSAGE", message);
	}

	public void send(BackupSetEvent event)
	{
		try
		{
			String line = readLineWithRetry(event);
			if (!"<Reply><OK/></Reply>".equals(line))
			{
				event.fireLogErrorEvent(context.getResources().getMessage("BS_LOG_SERVER_ERROR", line));
			}
		}
		catch (IOException e)
		{
			event.fireLogErrorEvent(context.getResources().getMessage("BS_LOG_SERVER_ERROR", e.getMessage()));
		}
	}
}
