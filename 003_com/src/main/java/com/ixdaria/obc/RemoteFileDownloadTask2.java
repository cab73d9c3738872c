/*
 * Downloads the remote file list for a backup set as a Runnable and feeds it into the owner's
 * remote tree. It retries with growing delays until it succeeds, the owner is stopped, or a
 * deadline passes. Each try asks the owner's client for a transaction and host, sends a
 * StartBackupCommand through a BlockRequestSender, and parses the returned stream with the remote
 * tree's parseTree. Progress goes out through the owner's event object at start and on completion.
 * A system-interruption event is fired if the deadline runs out while the owner is not stopped.
 */
package com.ixdaria.obc;

import java.io.InputStream;

import org.xml.sax.SAXException;

class RemoteFileDownloadTask2 implements Runnable {
    private final BackupSetCommand owner;

    RemoteFileDownloadTask2(BackupSetCommand owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        // Retry delay in milliseconds. It starts at 5 s, doubles after each failed try and is
        // capped at 5 min, giving waits of 5, 10, 20, 40, 80, 160, 300, 300... seconds.
        long nextSleep = 5 * 1000;
        long totalSleep = 0;

        // Deadline for starting new tries: one minute in debug mode, six hours otherwise. It is
        // checked only at the top of the loop, so a try or a sleep already under way can run past
        // it.
        long limit;
        if (BackupTask.debugEnabled)
            limit = System.currentTimeMillis() + 1 * 60 * 1000; // retry for 1 min
        else
            limit = System.currentTimeMillis() + 6 * 3600 * 1000; // retry for 6 hours

        String infoMsg = owner.resources
            .getMessage("BS_START_DOWNLOAD_REMOTE_FILES");
        owner.event.fireLogInfoEvent(infoMsg);
        // One entry object is reused for every log event this task fires, and its key is
        // overwritten each time.
        KeyValueEntry entry = new KeyValueEntry();
        entry.key = infoMsg;
        entry.value = "";
        entry.index = -1;
        owner.event.fireLogBackupEvent(entry);
        owner.event.fireDialogMessageEvent(new TypeInfo(
            TypeInfo.defaultType, entry.key, 0, 0));

        // A stop request before the first try ends the task without firing the failure event.
        if (BackupSetCommand.isStopped(owner))
        {
            return;
        }

        // A SAXException waits before the next try. Any other exception is swallowed and the loop
        // also waits before retrying.
        while (System.currentTimeMillis() <= limit)
        {
            if (BackupSetCommand.isStopped(owner))
            {
                return;
            }

            try
            {
                RemoteFileEntry entries = owner.client.getRemoteFileEntry();
                String transation = entries.getTransaction();
                String host = entries.getHost();
                StartBackupCommand startBkpCommand = new StartBackupCommand(
                    transation, host, BackupSetCommand.getBackupSet(owner)
                       .getId(), BackupSetCommand.getSessionId(owner),
                    BackupSetCommand.getProgress(owner).getJobId(), owner.client);
                BlockRequestSender sender = new BlockRequestSender(
                    startBkpCommand, owner.event);
                InputStream plainIn = sender.getBlockStream();
                InputStream in = new PassthroughInputStream(plainIn);
                // The stream is closed in the finally block whether parsing succeeds or throws.
                try
                {
                    BackupSetCommand.getRemoteTree(owner).parseTree(in);
                    // The downloaded flag is set only after parseTree returns normally, before the
                    // completion message is logged.
                    BackupSetCommand.setRemoteDownloaded(owner, true);
                    String infoMsg1 = owner.resources
                        .getMessage(
                            "BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
                            owner.resources
                                .getMessage("BS_START_DOWNLOAD_REMOTE_FILES"),
                            owner.resources.getMessage("BS_COMPLETE"));
                    owner.event.fireLogInfoEvent(infoMsg1);
                    entry.key = infoMsg1;
                    entry.value = "";
                    entry.index = -1;
                    owner.event.fireDialogMessageEvent(new TypeInfo(
                        TypeInfo.defaultType, entry.key, 0, 0));
                    owner.event.fireLogBackupEvent(entry);
                }
                finally
                {
                    if (in != null)
                        in.close();
                }
                // Success ends the task here. The failure event below is reached only after the
                // deadline passes with no successful try.
                return;
            }
            catch (SAXException ex)
            {
                // A parse failure is logged with the coming wait in seconds, e.g. 5 on the first
                // retry, and then the task sleeps. When the owner is stopped, no wait happens and
                // the next loop pass returns.
                if (!BackupSetCommand.isStopped(owner))
                {
                    entry.key = owner.resources.getMessage("BS_RETRY_SENDING_BLOCK",
                        new Long(nextSleep / 1000));

                    entry.value = "";
                    entry.index = -1;
                    owner.event.fireLogBackupEvent(entry);
                    BackupSetCommand.getSleeper(owner).sleep(nextSleep);
                    totalSleep += nextSleep;
                    // Once the delay reaches the 5 min cap it stays there. Otherwise it doubles,
                    // and doubling 160 s to 320 s is clamped to 300 s.
                    if (nextSleep != 5 * 60 * 1000)
                    {
                        nextSleep = 2 * nextSleep;
                        if (nextSleep > 5 * 60 * 1000)
                            nextSleep = 5 * 60 * 1000;
                    }
                }
            }
            catch (Exception ex)
            {
                // Any other failure, including one from the client or the sender, retries with the
                // same back-off but logs nothing.
                if (!BackupSetCommand.isStopped(owner))
                {
                    BackupSetCommand.getSleeper(owner).sleep(nextSleep);
                    totalSleep += nextSleep;
                    if (nextSleep != 5 * 60 * 1000)
                    {
                        nextSleep = 2 * nextSleep;
                        if (nextSleep > 5 * 60 * 1000)
                            nextSleep = 5 * 60 * 1000;
                    }
                }
            }

        }

        // Reached only when the deadline has expired; a stopped task ends quietly instead.
        if (!BackupSetCommand.isStopped(owner))
        {
            owner.event.fireInterruptedBySystemEvent(owner.resources
                .getMessage("GET_REMOTE_LIST_ERROR"));
        }
    }
}
