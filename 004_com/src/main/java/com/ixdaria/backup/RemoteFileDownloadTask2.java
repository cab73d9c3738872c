/*
 * Runnable that fetches the remote file list for a ShadowProtect backup job, decompresses it and
 * loads it into the job's remote tree builder, then marks the remote files as ready. It reads and
 * writes the job's state only through ShadowProtectBackupJob's static accessors. Failed attempts
 * are logged and retried with a doubling wait for up to six hours, and cancellation is checked at
 * the start of each attempt. If time runs out without success and the job was not cancelled, the
 * job gets an interrupted-by-system event.
 */
package com.ixdaria.backup;

import java.io.InputStream;

class RemoteFileDownloadTask2
    implements Runnable
{
    /**
     * @param owner
     */
    RemoteFileDownloadTask2(ShadowProtectBackupJob owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        String msg = ShadowProtectBackupJob.getObcRes(owner).getMessage("BS_START_DOWNLOAD_REMOTE_FILES");
        ShadowProtectBackupJob.getBackupSetEvent(owner).fireLogInfoEvent(msg);

        // One LogEvent is reused for the start, completion and error entries, and its fields are
        // reset before each fire.
        LogEvent e1 = new LogEvent();
        e1.message = msg;
        e1.detail = "";
        e1.level = -1;
        ShadowProtectBackupJob.getBackupSetEvent(owner).fireLogBackupEvent(e1);

        // The deadline is checked only between attempts, so an attempt or wait already under way
        // can run past it.
        long deadline = System.currentTimeMillis() + 21600000L; // 6 hours
        long retry = 5000L; // 5 seconds
        long maxWait = 300000L; // 5 minutes
        while (System.currentTimeMillis() < deadline)
        {
            try
            {
                // Checking at the top of each pass also ends the loop on the pass after a failure
                // that happened while the job was being cancelled, since such a failure skips the
                // wait.
                if ( ShadowProtectBackupJob.isCancelled(owner) )
                {
                    break;
                }

                // Credentials are read again on every attempt, so a retry uses the current
                // configuration values.
                ConfigurationFile cf = ShadowProtectBackupJob.getUserContext(owner).getConfigStore();
                String userName = cf.getId();
                String pwd = cf.getPassword();

                RemoteFileStreamer rs = new RemoteFileStreamer(userName,
                                                               pwd,
                                                               ShadowProtectBackupJob.getBackupSetConfig(owner).getSessionId(),
                                                               ShadowProtectBackupJob.getBackupTimestamp(owner),
                                                               ShadowProtectBackupJob.getSessionInfo(owner).getSessionKey(),
                                                               ShadowProtectBackupJob.getUserContext(owner)
                                                               );
                InputStream zin = rs.openStream();
                // The remote list arrives gzip-compressed and is decompressed before parsing.
                InputStream in = new TolerantGzipInputStream(zin);

                try
                {
                    ShadowProtectBackupJob.getRemoteTreeBuilder(owner).loadTree(in);
                    // The ready flag is set only after the whole tree has loaded. If loadTree
                    // fails, the flag stays unset and the attempt is retried.
                    ShadowProtectBackupJob.setRemoteFilesReady(owner, true);
                }
                finally
                {
                    // The stream is closed whether or not loading succeeded. If openStream itself
                    // fails, there is nothing to close here.
                    in.close();
                }

                String logMsg = ShadowProtectBackupJob.getObcRes(owner)
                                    .formatMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
                                         ShadowProtectBackupJob.getObcRes(owner).getMessage("BS_START_DOWNLOAD_REMOTE_FILES"),
                                         ShadowProtectBackupJob.getObcRes(owner).getMessage("BS_COMPLETE"));
                ShadowProtectBackupJob.getBackupSetEvent(owner).fireLogInfoEvent(logMsg);

                e1.message = logMsg;
                e1.detail = "";
                e1.level = -1;
                ShadowProtectBackupJob.getBackupSetEvent(owner).fireLogBackupEvent(e1);

                // Success returns directly, which skips the interrupted event after the loop.
                return;
            }
            catch (Exception e)
            {
                if ( !ShadowProtectBackupJob.isCancelled(owner) )
                {
                    // The exception message is used as a resource key, and the text found is
                    // logged and also shown in the GUI.
                    e1.message = ShadowProtectBackupJob.getObcRes(owner).getMessage(e.getMessage());
                    e1.detail = "";
                    e1.level = -1;
                    ShadowProtectBackupJob.getBackupSetEvent(owner).fireLogBackupEvent(e1);

                    // Display error message on GUI
                    String strErrMsg = ShadowProtectBackupJob.getObcRes(owner).getMessage(e.getMessage());
                    ShadowProtectBackupJob.getBackupSetEvent(owner).fireLogInfoEvent(strErrMsg);
                    // The retry wait uses the job's stop lock rather than a plain sleep.
                    ShadowProtectBackupJob.getStopLock(owner).await(retry);

                    // Waits go 5, 10, 20, 40, 80 and 160 seconds. The next doubling gives 320,
                    // which is capped to 300, and once retry equals maxWait it stays at 300
                    // seconds.
                    if ( retry != maxWait )
                    {
                        retry = retry * 2L; // increase retry time for next round
                    }

                    // upper bound the retry time to 5 minutes
                    if ( retry > maxWait )
                    {
                        retry = maxWait;
                    }
                }
            }
        }

        // A cancelled job ends quietly. Only a deadline that expires without cancellation is
        // reported as an interruption.
        if ( !ShadowProtectBackupJob.isCancelled(owner) )
        {
            ShadowProtectBackupJob.getBackupSetEvent(owner).fireInterruptedBySystemEvent("Cannot get remote file list");
        }
    }

    private final ShadowProtectBackupJob owner;
}
