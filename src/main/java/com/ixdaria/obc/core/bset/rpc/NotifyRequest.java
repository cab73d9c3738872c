package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.ServerRequest;
import com.ixdaria.obc.core.BackupContext;

import java.io.IOException;

/**
 * Tells the server about a job of a backup set, so that it can send the set's notice: the set's
 * ID, the job and the set's name. A reply other than "<Reply><OK/></Reply>" is logged as an error.
 */
public abstract class NotifyRequest extends ServerRequest
{
	public NotifyRequest(String loginName, String password, String backupSetId, String backupJob, String backupSetName,
		BackupContext context)
	{
		super(loginName, password, context);
		add("BACKUP_SET", backupSetId);
		add("BACKUP_JOB", backupJob);
		add("BACKUP_SET_NAME", backupSetName);
	}

	public void execute(BackupSetEvent event)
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
