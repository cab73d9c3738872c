/*
 * Turns delete events from the owner task into progress-view entries and localized log lines. The
 * event data is either a ready message string, logged as is, or a DeleteItem whose action code
 * picks the label: BSET for a whole set, T for a directory naming the job, and any other code for
 * a file naming the image. onDeleteError also appends a failure word, logs at error level and
 * stops the owner task.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.TaskEvent;

/**
 * Event listener that reports the progress and the errors of deleting backup sets, jobs and
 * backup images
 */

class DeleteEventListener extends DeleteListenerAdapter
{
	private final LocalCopyDeleteTask owner;

	DeleteEventListener(LocalCopyDeleteTask owner)
	{
		this.owner = owner;
	}

	public void onDeleteProgress(TaskEvent evt)
	{
		String errMsg = "";
		Object obj = evt.getData();
		if (obj instanceof String)
		{
			errMsg = (String)obj;
		}
		else
		{
			// Any data that is not a String is cast to DeleteItem; any other type throws
			// ClassCastException.
			DeleteItem i = (DeleteItem)evt.getData();
			String id = i.getId();
			long backupNo = i.getBackupNo();
			String action = i.getAction();
			String jobName = i.getJobName();
			String backupImageName = i.getImageName();

			// Map action to a descriptional name for UI display
			String actionName;
			String targetObject;
			// Example: action T with job Daily gives the directory label with Daily as the target;
			// BSET leaves the target empty, so no job clause is added.
			if ("BSET".equals(action))
			{
				actionName = LocalCopyDeleteTask.getMessages().getMessage("RS_DELETE_BACKUPSET");
				targetObject = "";
			}
			else if ("T".equals(action))
			{
				actionName = LocalCopyDeleteTask.getMessages().getMessage("RS_DELETE_DIRECTORY");
				targetObject = jobName;
			}
			else
			{
				actionName = LocalCopyDeleteTask.getMessages().getMessage("RS_DELETE_FILE");
				targetObject = backupImageName;
			}

			LocalCopyDeleteTask.getProgressView(owner).addTask(actionName, id);
			errMsg = LocalCopyDeleteTask.getMessages().getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", actionName, id);

			// The job clause is added only for a non-empty target, so backup-set deletions log
			// just the label and id.
			if (!"".equals(targetObject))
			{
				errMsg += ", ";
				errMsg = LocalCopyDeleteTask.getMessages().getMessage("BS_GENERAL_MSG", errMsg, LocalCopyDeleteTask.getMessages().getMessage("BS_BACKUPJOB", targetObject));
			}

			// Debug mode prefixes the backup number in brackets and the job name.
			if (LocalCopyDeleteTask.isDebug())
			{
				errMsg = LocalCopyDeleteTask.getMessages().getMessage("BS_GENERAL_MSG", ("[" + backupNo + "]" + jobName), errMsg);
			}
		}
		// Applied to both branches, so plain string messages also get the local-copy prefix.
		errMsg = LocalCopyDeleteTask.getMessages().getMessage("BS_GENERAL_MSG", LocalCopyDeleteTask.getMessages().getMessage("BS_LOCAL_COPY"), errMsg);
		LocalCopyDeleteTask.getLog(owner).info(errMsg);
	}

	public void onDeleteError(TaskEvent evt)
	{
		String errMsg = "";
		Object obj = evt.getData();
		if (obj instanceof String)
		{
			errMsg = (String)obj;
		}
		else
		{
			DeleteItem i = (DeleteItem)evt.getData();
			String id = i.getId();
			long backupNo = i.getBackupNo();
			String action = i.getAction();
			String jobName = i.getJobName();
			String backupImageName = i.getImageName();

			// Map action to a descriptional name for UI display
			String actionName;
			String targetObject;

			if ("BSET".equals(action))
			{
				actionName = LocalCopyDeleteTask.getMessages().getMessage("RS_DELETE_BACKUPSET");
				targetObject = "";
			}
			else if ("T".equals(action))
			{
				actionName = LocalCopyDeleteTask.getMessages().getMessage("RS_DELETE_DIRECTORY");
				targetObject = jobName;
			}
			else
			{
				actionName = LocalCopyDeleteTask.getMessages().getMessage("RS_DELETE_FILE");
				targetObject = backupImageName;
			}

			// A failed item is still added to the progress view.
			LocalCopyDeleteTask.getProgressView(owner).addTask(actionName, id);
			errMsg = LocalCopyDeleteTask.getMessages().getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", actionName, id);

			if (!"".equals(targetObject))
			{
				errMsg += ", ";
				errMsg = LocalCopyDeleteTask.getMessages().getMessage("BS_GENERAL_MSG", errMsg, LocalCopyDeleteTask.getMessages().getMessage("BS_BACKUPJOB", targetObject));
			}

			// The failure word follows the item description.
			errMsg = LocalCopyDeleteTask.getMessages().getMessage("BS_GENERAL_MSG", errMsg, LocalCopyDeleteTask.getMessages().getMessage("BS_FAILED"));

			if (LocalCopyDeleteTask.isDebug())
			{
				errMsg = LocalCopyDeleteTask.getMessages().getMessage("BS_GENERAL_MSG", ("[" + backupNo + "] InJob= " + jobName), errMsg);
			}
		}

		errMsg = LocalCopyDeleteTask.getMessages().getMessage("BS_GENERAL_MSG", LocalCopyDeleteTask.getMessages().getMessage("BS_LOCAL_COPY"), errMsg);
		LocalCopyDeleteTask.getLog(owner).error(errMsg);

		// A single error ends the whole delete run with the stop-with-error message.
		LocalCopyDeleteTask.stopWithMessage(owner, LocalCopyDeleteTask.getMessages().getMessage("RS_DELETE_STOP_SUCCESS_WITH_ERROR"));
	}
}
