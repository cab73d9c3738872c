package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.afc.event.LogEventListener;

/**
 * Writes the messages the backup file system fires while a FileDeleteTask deletes from it into the
 * task's delete log; debug messages only in debug mode. An error turns the task's end message into
 * the with-error one.
 */
class DeleteStopListener implements LogEventListener
{
	private final FileDeleteTask owner;

	DeleteStopListener(FileDeleteTask owner)
	{
		this.owner = owner;
	}

	public void onDebugLog(ListenerEvent e)
	{
		if (FileDeleteTask.isDebugEnabled())
			FileDeleteTask.getLogWriter(owner).logInfo(String.valueOf(e.getData()));
	}

	public void onInfoLog(ListenerEvent e)
	{
		FileDeleteTask.getLogWriter(owner).logInfo(String.valueOf(e.getData()));
	}

	public void onWarning(ListenerEvent e)
	{
		FileDeleteTask.getLogWriter(owner).logWarning(String.valueOf(e.getData()));
	}

	public void onError(ListenerEvent e)
	{
		FileDeleteTask.getLogWriter(owner).logError(String.valueOf(e.getData()));
		FileDeleteTask.setResultMessage(owner, FileDeleteTask.getMessages().getMessage("RS_DELETE_STOP_SUCCESS_WITH_ERROR"));
	}
}
