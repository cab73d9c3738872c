/*
 * Deletes one backup file entry on the server as a delete task. deleteFile first fires an info
 * event describing the file, then sends a DeleteFileCommand built from the entry and the
 * constructor's host, user and backup-set values, and reads the first line of the reply. Only an
 * exact OK reply returns normally; anything else, or any failure along the way, becomes an
 * IOException naming the file and its backup job.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.event.MessageEvent;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.core.bset.rpc.DeleteFileCommand;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

/**
 * Delete task that removes backup files through a server request.
 */
public class DeleteFileTask extends BaseDeleteTask
{   
	private JobContext owner;
	private String hostName;
	private String userName;

	private String backupSetName;
	private BackupSetEvent event;
	
	public DeleteFileTask(String user, String hostName, String header, boolean forceDelete, 
		EventHandler listener, TaskControl control, Iterator fileList, 
		String displayColumn, JobContext owner, String host, String domain, BackupSetEvent event)
	{
		// The hostName argument goes both to the superclass and to backupSetName, while host and
		// domain become hostName and userName for the command.
		super(user, hostName, header, forceDelete, 
				listener, control, fileList, displayColumn);

		this.backupSetName = hostName;
		this.hostName = host;
		this.userName = domain;
		this.owner = owner;
		this.event = event;
	}

	// Sends the delete request to the server and fails with the error found in its reply
	public void deleteFile(TaskControl control, BackupFileEntry key, String displayPath)
		throws IOException
	{
		try
		{
			String backupJob = key.getInBackupJob();
			String path = key.getFullPath();
			String type = key.getType();
			String version = key.getBackupJob();

			Object[] params = {displayPath, "", getName(), backupJob, path, type, version};
			MessageEvent e = new MessageEvent("DELETING_FILE_TPLATE", params);
			getListener().fireInfoEvent(e);

			// The entry's getBackupJob value is sent as the version and its getInBackupJob value
			// as the backup job.
			DeleteFileCommand command = new DeleteFileCommand(hostName, userName, backupSetName, version, backupJob, type, owner, path);
			CommandSender adapter = new CommandSender(command);
			InputStream is = adapter.send();
 
			try 
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));

				try 
				{
					String response = reader.readLine();

					// Only this exact first line counts as success.
					if ("<Reply><OK/></Reply>".equals(response))
						return;

					// A reply or ROOT document that is not OK is an error, and so is any other
					// first line.
					if (response.startsWith("<Reply>") || response.indexOf("<ROOT>") > -1)
					{
						String error = ReplyParser.getError(response);
						// When ReplyParser finds no error text, the raw reply line becomes the
						// message.
						throw new IOException("".equals(error) ? response : error);
					}
					throw new IOException("Unexpected reply: " + response);
				}
				finally
				{
					// The reader and then the stream are closed on every path, including the early
					// return.
					reader.close();
				}
			}
			finally
			{
				is.close();
			}
		}
		catch (Exception e)
		{
			// Every exception, including the IOExceptions above, is rewrapped with only its
			// message kept, as in "Fail to delete /a/b BackupJob=J during validation, reason
			// =Unexpected reply: x".
			throw new IOException(new StringBuffer().append("Fail to delete ").append(key.getFullPath())
				.append(" BackupJob=").append(key.getBackupJob())
				.append(" during validation, reason =").append(e.getMessage()).toString());
		}
	}
}
