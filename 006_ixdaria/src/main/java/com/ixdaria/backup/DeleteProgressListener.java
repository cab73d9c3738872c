/*
 * Turns delete-progress events fired for a RemoteDeleteTask into status updates and log lines.
 * Each handler accepts either a ready-made String, which is logged as is, or a DeleteItem whose
 * type code chooses the wording: backup set, directory or file. For an item, the status goes to
 * the owner's progress listener and the message goes to its reporter, both reached through
 * RemoteDeleteTask's static accessors. A failure is logged as an error and also sets the owner's
 * final status to the with-error message.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.UtilEventObject;

class DeleteProgressListener extends BaseEventListener
{
	private final RemoteDeleteTask owner;
	
	DeleteProgressListener(RemoteDeleteTask owner)
	{
		this.owner = owner;
	}

	public void onFileDeleted(UtilEventObject e)
	{
		String reply = "";
		String entity = "";
		String key = "";

		// A String event skips the status update and all formatting and is logged verbatim.
		if((e.getData() instanceof String))
		{
			reply = (String)e.getData();
		}
		else
		{
			DeleteItem item = (DeleteItem)e.getData();
			entity = item.getName();
			long num = item.getNumber();
			key = item.getType();
			String dir = item.getPath();
			String file = item.getDir();
			String job;

			// Example: type "T" gets the directory label and names item.getPath() as the job,
			// while any unrecognised type gets the file label with item.getDir() as the job.
			if("BSET".equals(key))
			{
				key = RemoteDeleteTask.getMessages().getMessage("RS_DELETE_BACKUPSET");
				job = "";
			}
			else if("T".equals(key))
			{
				key = RemoteDeleteTask.getMessages().getMessage("RS_DELETE_DIRECTORY");
				job = dir;
			}
			else
			{
				key = RemoteDeleteTask.getMessages().getMessage("RS_DELETE_FILE");
				job = file;
			}
				
			RemoteDeleteTask.getListener(owner).updateStatus(key, entity);
			reply = RemoteDeleteTask.getMessages().getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", key, entity);	
			
			// Backup-set items have an empty job, so no job suffix is added.
			if(!"".equals(job))
			{
				reply += ", ";
				reply = RemoteDeleteTask.getMessages().getMessage("BS_GENERAL_MSG", reply,
					RemoteDeleteTask.getMessages().getMessage("BS_BACKUPJOB", job));
			}

			// In debug mode the message is prefixed with the item number in brackets followed by
			// its path, such as "[42]" and then the path.
			if(RemoteDeleteTask.isDebugEnabled())
			{
				reply = RemoteDeleteTask.getMessages().getMessage("BS_GENERAL_MSG", "[" + num + "]" + dir, reply);
			}
		}
		
		RemoteDeleteTask.getReporter(owner).logInfo(reply);
	}

	public void onFileFailed(UtilEventObject e)
	{
		String reply = "";
		String entity = "";
		String key = "";
		
		if((e.getData() instanceof String))
		{
			reply = (String)e.getData();
		}
		else
		{
			DeleteItem item = (DeleteItem)e.getData();
			entity = item.getName();
			long num = item.getNumber();
			key = item.getType();
			String dir = item.getPath();
			String file = item.getDir();
			String job;

			if("BSET".equals(key))
			{
				key = RemoteDeleteTask.getMessages().getMessage("RS_DELETE_BACKUPSET");
				job = "";
			}
			else if("T".equals(key))
			{
				key = RemoteDeleteTask.getMessages().getMessage("RS_DELETE_DIRECTORY");
				job = dir;
			}
			else
			{
				key = RemoteDeleteTask.getMessages().getMessage("RS_DELETE_FILE");
				job = file;
			}

			RemoteDeleteTask.getListener(owner).updateStatus(key, entity);
			reply = RemoteDeleteTask.getMessages().getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", key, entity);

			if(!"".equals(job))
			{
				reply += ", ";
				reply = RemoteDeleteTask.getMessages().getMessage("BS_GENERAL_MSG", reply,
					RemoteDeleteTask.getMessages().getMessage("BS_BACKUPJOB", job));
			}
			
			// The failed marker goes after the job part and before any debug prefix.
			reply = RemoteDeleteTask.getMessages().getMessage("BS_GENERAL_MSG", reply, RemoteDeleteTask.getMessages().getMessage("BS_FAILED"));

			if(RemoteDeleteTask.isDebugEnabled())
			{
				reply = RemoteDeleteTask.getMessages().getMessage("BS_GENERAL_MSG", "[" + num + "]" + dir, reply);
			}
		}
		
		RemoteDeleteTask.getReporter(owner).logError(reply);
		// Any single failure switches the task's final status to the with-error text, which
		// deleteBackupFiles logs as an error at the end unless stop overwrites it first.
		RemoteDeleteTask.setStatusMessage(owner, RemoteDeleteTask.getMessages().getMessage("RS_DELETE_STOP_SUCCESS_WITH_ERROR"));
	}
}
