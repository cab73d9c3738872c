/*
 * Turns the delete results that the progress monitor reports into localized activity-log lines for
 * LocalBackupDeleteTask. Both handlers accept either a plain String or a DeleteItem as event data.
 * For a DeleteItem they pick a label from the item's type, update the monitor's current action and
 * build the line, and every line gets the local-copy prefix. Successes are logged as info.
 * Failures are logged as errors and also change the owner's stopMessage, which the task's
 * reportResult checks to send its final message as a failure.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.Event;

/**
 * <b>Used by LocalBackupDeleteTask. Writes the deleted and failed backup set
 * files / directories / backup sets reported by the progress monitor to the
 * activity log.
 *</b>
 */
class DeleteProgressListener extends RestoreListenerAdapter
{
	private final LocalBackupDeleteTask owner;

    DeleteProgressListener(LocalBackupDeleteTask owner)
    {
		this.owner = owner;
	}

	public void onDeleteProgress(Event event)
    {
        String message = "";
        
        // A String payload is used through the event's own text; anything else is cast to
        // DeleteItem, so other data types fail the cast.
        if (event.getData() instanceof String)
        {
            message = event.toString();
        } else
        {
            DeleteItem item = (DeleteItem) event.getData();

            String filename = item.getFileName();
            long deleteFailCode = item.getFailCode();
            String type = item.getType();
            String bJob = item.getBackupJob();
            String inBJob = item.getInBackupJob();

            String typename = "";
            String displayname = "";

            // The type decides the label and the job name shown: BSET shows no job, T shows the
            // item's backup job, and any other type shows its in-backup-job value.
            if ("BSET".equals(type))
            {
                typename = LocalBackupDeleteTask.messages.getMessage("RS_DELETE_BACKUPSET");
                displayname = "";
            }
            else if ("T".equals(type))
            {
                typename = LocalBackupDeleteTask.messages.getMessage("RS_DELETE_DIRECTORY");
                displayname = bJob;
            }
            else
            {
                typename = LocalBackupDeleteTask.messages.getMessage("RS_DELETE_FILE");
                displayname = inBJob;
            }

            this.owner.progressMonitor.setCurrentAction(typename, filename);

            message = LocalBackupDeleteTask.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", typename, filename);
            // The job suffix is added only when the chosen name is non-empty, so backup-set lines
            // and items with a blank job name stay short.
            if (!"".equals(displayname))
            {
                message = LocalBackupDeleteTask.messages.getMessage("BS_GENERAL_MSG", message + ", ", LocalBackupDeleteTask.messages.getMessage("BS_BACKUPJOB",displayname));
            }

            // In debug mode the fail code and job lead the line; code 2 and job J1 give a first
            // argument of [2]J1.
            if (LocalBackupDeleteTask.debugEnabled)
            {
                message = LocalBackupDeleteTask.messages.getMessage("BS_GENERAL_MSG", "[" + deleteFailCode + "]" + bJob, message);
            }
        }

        // This runs after both branches, so String payloads get the local-copy prefix too.
        message = LocalBackupDeleteTask.messages.getMessage("BS_GENERAL_MSG", LocalBackupDeleteTask.messages.getMessage("BS_LOCAL_COPY"), message);

        this.owner.reporter.logInfo(message);
	}
    
	public void onDeleteFailed(Event event)
	{
	    String message = "";
        
        if (event.getData() instanceof String)
        {
            message = event.toString();
        } else
        {
            DeleteItem item = (DeleteItem) event.getData();
            String filename = item.getFileName();
            long deleteFailCode = item.getFailCode();
            String type = item.getType();
            String bJob = item.getBackupJob();
            String inBJob = item.getInBackupJob();

            String typename = "";
            String displayname = "";

            if ("BSET".equals(type))
            {
                typename = LocalBackupDeleteTask.messages.getMessage("RS_DELETE_BACKUPSET");
                displayname = "";
            }
            else if ("T".equals(type))
            {
                typename = LocalBackupDeleteTask.messages.getMessage("RS_DELETE_DIRECTORY");
                displayname = bJob;
            }
            else
            {
                typename = LocalBackupDeleteTask.messages.getMessage("RS_DELETE_FILE");
                displayname = inBJob;
            }

            this.owner.progressMonitor.setCurrentAction(typename, filename);

            message = LocalBackupDeleteTask.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", typename, filename);
            if (!"".equals(displayname))
            {
                message = LocalBackupDeleteTask.messages.getMessage("BS_GENERAL_MSG", message + ", ", LocalBackupDeleteTask.messages.getMessage("BS_BACKUPJOB",displayname));
            }

            // Failure lines add the failed label before the debug prefix is applied, so in debug
            // mode the code and job still come first.
            message = LocalBackupDeleteTask.messages.getMessage("BS_GENERAL_MSG",message, LocalBackupDeleteTask.messages.getMessage("BS_FAILED"));

            if (LocalBackupDeleteTask.debugEnabled)
            {
                message = LocalBackupDeleteTask.messages.getMessage("BS_GENERAL_MSG", "[" + deleteFailCode + "] InJob= " + bJob, message);
            }
        }

        message = LocalBackupDeleteTask.messages.getMessage("BS_GENERAL_MSG", LocalBackupDeleteTask.messages.getMessage("BS_LOCAL_COPY"), message);

        this.owner.reporter.logError(message);
        // Marks the run as finished with errors. LocalBackupDeleteTask.reportResult compares
        // against this text, and whichever of this line and stop() writes last decides the closing
        // message.
        this.owner.stopMessage = LocalBackupDeleteTask.messages.getMessage("RS_DELETE_STOP_SUCCESS_WITH_ERROR");
	}
}
