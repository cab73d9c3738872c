/*
 * Turns dispatcher events from a deletion run into DeleteLog lines for the owning
 * DeleteBackupFileTask, reaching that task's private state through its static accessors. Plain
 * strings are logged as they are. DeleteFileEntry data is formatted with an action chosen by entry
 * type and, when there is one, the backup job. onMessage logs at info level, while onAlert logs an
 * error, appends a failure note and marks the whole run as ended with errors.
 */
package com.ixdaria.encryptedio;

class DeleteEventListener extends EventAdapter
{

    DeleteEventListener(DeleteBackupFileTask deletebackupfiletask)
    {
        super();
        owner = deletebackupfiletask;
    }

    public void onMessage(com.ixdaria.afc.event.ListenerEvent listenerevent)
    {
        String job = "";
        String text;
        if(listenerevent.getData() instanceof String)
        {
            text = (String)listenerevent.getData();
        } else
        {
            // Data that is not a string is cast to DeleteFileEntry; any other type makes the cast
            // throw.
            DeleteFileEntry deletefileentry = (DeleteFileEntry)listenerevent.getData();
            String path = deletefileentry.getPath();
            long number = deletefileentry.getNumber();
            String type = deletefileentry.getType();
            String inBackupJob = deletefileentry.getInBackupJob();
            String backupJob = deletefileentry.getBackupJob();
            String action = "";
            // Type BSET is a whole backup set shown with no job, T is a directory shown with its
            // in-backup-job, and any other type is a file shown with its backup job.
            if("BSET".equals(type))
            {
                action = DeleteBackupFileTask.getRes().getMessage("RS_DELETE_BACKUPSET");
                job = "";
            } else
            if("T".equals(type))
            {
                action = DeleteBackupFileTask.getRes().getMessage("RS_DELETE_DIRECTORY");
                job = inBackupJob;
            } else
            {
                action = DeleteBackupFileTask.getRes().getMessage("RS_DELETE_FILE");
                job = backupJob;
            }
            // The action and path also go back to the dispatcher as an attribute pair before the
            // log line is built.
            DeleteBackupFileTask.getListener(owner).onAttribute(action, path);
            text = DeleteBackupFileTask.getRes().getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", action, path);
            // The job clause is appended only when the chosen job is not the empty string.
            if(!"".equals(job))
            {
                String prefix = (new StringBuffer()).append(text).append(", ").toString();
                text = DeleteBackupFileTask.getRes().getMessage("BS_GENERAL_MSG", prefix, DeleteBackupFileTask.getRes().getMessage("BS_BACKUPJOB", job));
            }
            if(DeleteBackupFileTask.isDebugEnabled())
                text = DeleteBackupFileTask.getRes().getMessage("BS_GENERAL_MSG", (new StringBuffer()).append("[").append(number).append("]").append(inBackupJob).toString(), text);
        }
        DeleteBackupFileTask.getStatusReporter(owner).logInfo(text);
    }

    public void onAlert(com.ixdaria.afc.event.ListenerEvent listenerevent)
    {
        String job = "";
        String text;
        if(listenerevent.getData() instanceof String)
        {
            text = (String)listenerevent.getData();
        } else
        {
            DeleteFileEntry deletefileentry = (DeleteFileEntry)listenerevent.getData();
            String path = deletefileentry.getPath();
            long number = deletefileentry.getNumber();
            String type = deletefileentry.getType();
            String inBackupJob = deletefileentry.getInBackupJob();
            String backupJob = deletefileentry.getBackupJob();
            String action = "";
            if("BSET".equals(type))
            {
                action = DeleteBackupFileTask.getRes().getMessage("RS_DELETE_BACKUPSET");
                job = "";
            } else
            if("T".equals(type))
            {
                action = DeleteBackupFileTask.getRes().getMessage("RS_DELETE_DIRECTORY");
                job = inBackupJob;
            } else
            {
                action = DeleteBackupFileTask.getRes().getMessage("RS_DELETE_FILE");
                job = backupJob;
            }
            DeleteBackupFileTask.getListener(owner).onAttribute(action, path);
            String line = DeleteBackupFileTask.getRes().getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", action, path);
            if(!"".equals(job))
            {
                String prefix = (new StringBuffer()).append(line).append(", ").toString();
                line = DeleteBackupFileTask.getRes().getMessage("BS_GENERAL_MSG", prefix, DeleteBackupFileTask.getRes().getMessage("BS_BACKUPJOB", job));
            }
            // For failed paths, the failure note goes after the job clause.
            text = DeleteBackupFileTask.getRes().getMessage("BS_GENERAL_MSG", line, DeleteBackupFileTask.getRes().getMessage("BS_FAILED"));
            if(DeleteBackupFileTask.isDebugEnabled())
                text = DeleteBackupFileTask.getRes().getMessage("BS_GENERAL_MSG", (new StringBuffer()).append("[").append(number).append("]").append(inBackupJob).toString(), text);
        }
        // Plain string alerts take this path too, so any alert logs an error and switches the
        // run's final status to the error text, which reportStop then logs as an error.
        DeleteBackupFileTask.getStatusReporter(owner).logError(text);
        DeleteBackupFileTask.setStatusMessage(owner, DeleteBackupFileTask.getRes().getMessage("RS_DELETE_STOP_SUCCESS_WITH_ERROR"));
    }

    private final DeleteBackupFileTask owner;
}
