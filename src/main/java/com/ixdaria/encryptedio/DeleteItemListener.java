package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.obc.core.ObcRes;

/**
 * Writes what a FileDeleteTask reports to its progress listener into the task's delete log: a
 * deleted entry or a status line as info, a flagged (failed) entry or an alert as an error. Any
 * failure turns the task's end message into the with-error one.
 */
class DeleteItemListener extends EventAdapter
{
	private final FileDeleteTask owner;

	DeleteItemListener(FileDeleteTask owner)
	{
		this.owner = owner;
	}

	public void onSessionChanged(ListenerEvent event)
	{
		FileDeleteTask.getLogWriter(owner).logInfo(describe(event.getData(), false));
	}

	public void onAlert(ListenerEvent event)
	{
		FileDeleteTask.getLogWriter(owner).logError(describe(event.getData(), true));
		FileDeleteTask.setResultMessage(owner, FileDeleteTask.getMessages().getMessage("RS_DELETE_STOP_SUCCESS_WITH_ERROR"));
	}

	/**
	 * A String is logged as given. An entry is shown by its kind and path: "BSET" is a whole backup
	 * set and shows no job, "T" a directory shown with its backup job, any other type a file shown
	 * with its in-job value.
	 */
	private String describe(Object data, boolean failed)
	{
		if (!(data instanceof DeleteFileEntry))
			return String.valueOf(data);

		ObcRes messages = FileDeleteTask.getMessages();
		DeleteFileEntry entry = (DeleteFileEntry) data;
		String type = entry.getType();
		String typeName;
		String job;
		if ("BSET".equals(type))
		{
			typeName = messages.getMessage("RS_DELETE_BACKUPSET");
			job = "";
		}
		else if ("T".equals(type))
		{
			typeName = messages.getMessage("RS_DELETE_DIRECTORY");
			job = entry.getBackupJob();
		}
		else
		{
			typeName = messages.getMessage("RS_DELETE_FILE");
			job = entry.getInBackupJob();
		}

		String message = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", typeName, entry.getPath());
		if (job != null && !"".equals(job))
			message = messages.getMessage("BS_GENERAL_MSG", message + ", ", messages.getMessage("BS_BACKUPJOB", job));
		if (failed)
			message = messages.getMessage("BS_GENERAL_MSG", message, messages.getMessage("BS_FAILED"));
		if (FileDeleteTask.isDebugEnabled())
			message = messages.getMessage("BS_GENERAL_MSG", "[" + entry.getNumber() + "]" + entry.getBackupJob(), message);
		return message;
	}
}
