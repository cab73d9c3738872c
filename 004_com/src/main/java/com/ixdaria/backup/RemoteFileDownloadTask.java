/*
 * As a Runnable, fetches the remote file list for a backup job, retrying with growing delays until
 * it succeeds, the job is stopped, or six hours pass. Each attempt builds a file-list request from
 * the job's stored id, encoded password, session id, client key and tree root path, reads the
 * gzip-wrapped response into the job's file handler and marks the job done. All job state is
 * reached through static accessors on the job class, and each progress or error message goes out
 * both as an info log and as a backup log event.
 */
package com.ixdaria.backup;

import java.io.InputStream;

class RemoteFileDownloadTask implements Runnable
{
    private final DominoUploadCommand m_job;

    RemoteFileDownloadTask(DominoUploadCommand job)
    {
        m_job = job;
    }

    public final void run()
    {
        String msg = DominoUploadCommand.getRes(m_job).jma("BS_START_DOWNLOAD_REMOTE_FILES");
        DominoUploadCommand.getLogListener(m_job).fireLogInfoEvent(msg);
        // One LogEvent is reused for every message, with its fields overwritten before each fire.
        LogEvent le = new LogEvent();
        le.message = msg;
        le.detail = "";
        le.level = -1;
        DominoUploadCommand.getLogListener(m_job).fireLogBackupEvent(le);

        // Overall limit of 6 hours (360 × 60 × 1000 = 21,600,000 ms), checked only before each
        // attempt, so a running attempt or delay can pass it.
        long timeout = 360 * 60 * 1000;
        long maxSleep = 5 * 60 * 1000;
        long startTime = System.currentTimeMillis();
        // The retry delay starts at 5 seconds.
        long sleep = 5 * 1000;

        while (System.currentTimeMillis() < startTime + timeout)
        {
            try
            {
                // A stop ends the loop without a failure event, since the check after the loop
                // skips stopped jobs.
                if (DominoUploadCommand.isStopped(m_job))
                    break;

                ConfigurationFile config = DominoUploadCommand.getConfig(m_job).getConfigStore();
                String uid = config.getId();
                String encodedPassword = config.getPassword();

                GetFileListRequest req = new GetFileListRequest(uid, encodedPassword, DominoUploadCommand.getBackupSet(m_job).getSessionId(), DominoUploadCommand.getClientKey(m_job), DominoUploadCommand.getFileTree(m_job).getRootPath(), DominoUploadCommand.getConfig(m_job));
                InputStream in = req.getInputStream();
                in = new TolerantGzipInputStream(in);

                try
                {
                    // The done flag is set only after the whole stream was read; an exception
                    // while reading leaves it unset and leads to a retry.
                    DominoUploadCommand.getFileHandler(m_job).readFromStream(in);
                    // successfully read the data, set done flag to true
                    DominoUploadCommand.setDone(m_job, true);
                }
                finally
                {
                    // Closed whether reading succeeded or not, before the next attempt opens a new
                    // request.
                    in.close();
                }

                msg = DominoUploadCommand.getRes(m_job).oma("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", DominoUploadCommand.getRes(m_job).jma("BS_START_DOWNLOAD_REMOTE_FILES"), DominoUploadCommand.getRes(m_job).jma("BS_COMPLETE"));
                DominoUploadCommand.getLogListener(m_job).fireLogInfoEvent(msg);
                le.message = msg;
                le.detail = "";
                le.level = -1;
                DominoUploadCommand.getLogListener(m_job).fireLogBackupEvent(le);
                // Returning here skips the time-limit failure event after the loop.
                return;
            }
            catch (Exception e)
            {
                // Errors after a stop are neither logged nor delayed; the next loop pass sees the
                // stop and exits.
                if (!DominoUploadCommand.isStopped(m_job))
                {
                    le.message = DominoUploadCommand.getRes(m_job).jma(e.getMessage());
                    le.detail = "";
                    le.level = -1;
                    DominoUploadCommand.getLogListener(m_job).fireLogBackupEvent(le);
                    DominoUploadCommand.getLogListener(m_job).fireLogInfoEvent(DominoUploadCommand.getRes(m_job).jma(e.getMessage()));
                    DominoUploadCommand.getRetryDelayer(m_job).delay(sleep);
                    // The delay doubles after each failure and is capped: 5, 10, 20, 40, 80, 160
                    // seconds, then 320 clipped to 300, after which the check stops further
                    // doubling.
                    if (sleep != maxSleep)
                    {
                        sleep *= 2;

                        if (sleep > maxSleep)
                            sleep = maxSleep;
                    }
                }
            }
        }

        // Reached after a stop or when the time limit runs out; only the time-limit case reports
        // that the list could not be fetched.
        if (!DominoUploadCommand.isStopped(m_job))
            DominoUploadCommand.getLogListener(m_job).fireInterruptedBySystemEvent("Cannot get remote file list");
    }
}
