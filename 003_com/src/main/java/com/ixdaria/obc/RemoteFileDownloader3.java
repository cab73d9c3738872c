package com.ixdaria.obc;

import java.io.InputStream;

import org.xml.sax.SAXException;

/**
 * Runnable that downloads the remote file list for a MySqlBackupCmd job and feeds it to the job's
 * file list parser, retrying for up to six hours, or one minute in debug mode. Each attempt builds
 * a GetFileListItem request from the job's remote file entry, backup set id, timestamp text and
 * user name, and opens it through a BlockRequestSender, which runs its own retry loop. Success
 * marks the job's remote part as done, and every pass of the loop first checks whether the job was
 * stopped.
 */
class RemoteFileDownloader3 implements Runnable
{
    private final MySqlBackupCmd job;

    RemoteFileDownloader3(MySqlBackupCmd job)
    {
        this.job = job;
    }

    public final void run()
    {
        long waitTime = 0;
        long retryDelay = 5000;
        // 60000 * 6 * 60 ms is six hours.
        long quit = BackupTask.debug ? System.currentTimeMillis() + 60000 : System.currentTimeMillis() + (60000 * 6 * 60);
        String msg = job.messages.getMessage("BS_START_DOWNLOAD_REMOTE_FILES");
        job.event.fireLogInfoEvent(msg);
        // This one event object is reused for every backup log message the run sends.
        BackupLogEvent evt = new BackupLogEvent();
        evt.key = msg;
        evt.value = "";
        evt.index = -1;
        job.event.fireLogBackupEvent(evt);
        if (MySqlBackupCmd.isStopped(job))
        {
            return;
        }
        while (System.currentTimeMillis() <= quit)
        {
            if (MySqlBackupCmd.isStopped(job))
            {
                return;
            }
            try
            {
                RemoteFileEntry rfe = job.context.getRemoteFileEntry();
                String cloudFile = rfe.getCloudFile();
                String remoteFullPath = rfe.getRemoteFullPath();
                GetFileListItem request = new GetFileListItem(cloudFile, remoteFullPath, MySqlBackupCmd.getBackupSet(job).getId(), MySqlBackupCmd.getTimestampText(job), MySqlBackupCmd.getAccount(job).getUserName(),
                                                              job.context);
                BlockRequestSender sender = new BlockRequestSender(request, job.event);
                InputStream inStream = sender.getBlockStream();
                InputStream is = new PassthroughInputStream(inStream);
                try
                {
                    MySqlBackupCmd.getFileListParser(job).parse(is);
                    // Set only after the whole list has been parsed without error.
                    MySqlBackupCmd.setRemoteDone(job, true);
                    String s = job.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", job.messages.getMessage("BS_START_DOWNLOAD_REMOTE_FILES"),
                                                       job.messages.getMessage("BS_COMPLETE"));
                    job.event.fireLogInfoEvent(s);
                    evt.key = s;
                    evt.value = "";
                    evt.index = -1;
                    job.event.fireLogBackupEvent(evt);
                }
                finally
                {
                    // The stream is closed after parsing whether or not parsing failed; a failure
                    // then reaches the catch blocks below.
                    if (is != null)
                    {
                        is.close();
                    }
                }
                return;
            }
            catch (SAXException e)
            {
                // A malformed list is logged and retried, with the delay doubling from 5 s up to a
                // 300 s cap.
                if (!MySqlBackupCmd.isStopped(job))
                {
                    evt.key = job.messages.getMessage("BS_RETRY_SENDING_BLOCK", new Long(retryDelay / 1000));
                    evt.value = "";
                    evt.index = -1;
                    job.event.fireLogBackupEvent(evt);
                    MySqlBackupCmd.getSleeper(job).await(retryDelay);
                    waitTime += retryDelay;
                    if (retryDelay == 5 * 60 * 1000)
                    {
                        // do nothing
                    }
                    else
                    {
                        retryDelay *= 2;
                        if (retryDelay > 5 * 60 * 1000)
                        {
                            retryDelay = 5 * 60 * 1000;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // other errors are ignored and the download is tried again after a delay
                if (!MySqlBackupCmd.isStopped(job))
                {
                    // The delay is not doubled here, so each repeated failure waits the current
                    // delay again.
                    MySqlBackupCmd.getSleeper(job).await(retryDelay);
                }
            }
        }
        // Reached only when the period has run out; a stopped job ends without firing the error.
        if (!MySqlBackupCmd.isStopped(job))
        {
            job.event.fireInterruptedBySystemEvent(job.messages.getMessage("GET_REMOTE_LIST_ERROR"));
        }
    }

}
