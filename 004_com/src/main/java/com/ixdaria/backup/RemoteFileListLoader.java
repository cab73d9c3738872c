/*
 * Downloads the remote file list for an Oracle backup task and parses it into the task's remote
 * tree, then marks the download as done. A failed attempt is logged, then the loader waits and
 * retries; the wait starts at 5 seconds and doubles up to 5 minutes. Retries stop once 6 hours
 * have passed since start. Cancellation ends the loop quietly. When the deadline passes without a
 * successful download, a system interruption event is fired.
 */
package com.ixdaria.backup;

import java.io.InputStream;

class RemoteFileListLoader
    implements Runnable
{

    RemoteFileListLoader(OracleBackupTask oraclebackuptask)
    {
        owner = oraclebackuptask;
    }

    public final void run()
    {
        String s = OracleBackupTask.getResources(owner).getString("BS_START_DOWNLOAD_REMOTE_FILES");
        OracleBackupTask.getEvent(owner).fireLogInfoEvent(s);
        // One LogEvent, always at level -1, is reused for the start, completion and error
        // messages.
        LogEvent logevent = new LogEvent();
        logevent.message = s;
        logevent.detail = "";
        logevent.level = -1;
        OracleBackupTask.getEvent(owner).fireLogBackupEvent(logevent);
        long l = 21600000L;
        // The deadline is 21,600,000 ms, that is 6 hours, from now.
        long l1 = System.currentTimeMillis() + 21600000L;
        // 300,000 ms is the 5 minute cap on the retry delay.
        long l2 = 300000L;
        // The first retry waits 5,000 ms.
        long l3 = 5000L;
        do
        {
            // The deadline is checked only before each attempt, so an attempt started just before
            // it may finish after it.
            if(System.currentTimeMillis() >= l1)
                break;
            try
            {
                if(OracleBackupTask.isCancelled(owner))
                    break;
                ConfigurationFile configurationfile = OracleBackupTask.getEnvironment(owner).getConfigStore();
                String s1 = configurationfile.getId();
                String s3 = configurationfile.getPassword();
                // The request carries the configured account id and password, the set's session
                // id, the task's timestamp and its statistics counter.
                AbstractServerCommand abstractservercommand = new FileListCommand(s1, s3, OracleBackupTask.getBackupSet(owner).getSessionId(), OracleBackupTask.getTimestamp(owner), OracleBackupTask.getStatistics(owner).getCounter(), OracleBackupTask.getEnvironment(owner));
                InputStream inputstream = abstractservercommand.openStream();
                Object obj = new TolerantGzipInputStream(inputstream);
                // In debug mode the response is first copied to ".\\Remote.txt" and then requested
                // again, because copying consumes the stream.
                if(Log.debugEnabled)
                {
                    try
                    {
                        FileCopier.copyStreamToFile(((InputStream) (obj)), ".\\Remote.txt");
                    }
                    finally
                    {
                        ((InputStream) (obj)).close();
                    }
                    obj = abstractservercommand.openStream();
                    obj = new TolerantGzipInputStream(((InputStream) (obj)));
                }
                try
                {
                    OracleBackupTask.getRemoteTree(owner).parseTree(((InputStream) (obj)));
                    // The done flag is set only after the whole list has been parsed.
                    OracleBackupTask.setRemoteDownloadDone(owner, true);
                }
                finally
                {
                    ((InputStream) (obj)).close();
                }
                String s2 = OracleBackupTask.getResources(owner).getString("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", OracleBackupTask.getResources(owner).getString("BS_START_DOWNLOAD_REMOTE_FILES"), OracleBackupTask.getResources(owner).getString("BS_COMPLETE"));
                OracleBackupTask.getEvent(owner).fireLogInfoEvent(s2);
                logevent.message = s2;
                logevent.detail = "";
                logevent.level = -1;
                OracleBackupTask.getEvent(owner).fireLogBackupEvent(logevent);
                // Success returns here, which skips the failure event after the loop.
                return;
            }
            catch(Exception exception)
            {
                // While cancelled, errors are not logged, and there is no wait; the cancel check
                // on the next pass ends the loop.
                if(!OracleBackupTask.isCancelled(owner))
                {
                    // The exception message is used as a resource key for the logged text.
                    logevent.message = OracleBackupTask.getResources(owner).getString(exception.getMessage());
                    logevent.detail = "";
                    logevent.level = -1;
                    OracleBackupTask.getEvent(owner).fireLogBackupEvent(logevent);
                    OracleBackupTask.getEvent(owner).fireLogInfoEvent(OracleBackupTask.getResources(owner).getString(exception.getMessage()));
                    OracleBackupTask.getSecondaryLock(owner).sleep(l3);
                    // double the retry delay up to five minutes
                    if(l3 != 0x493e0L)
                    {
                        // The delays run 5, 10, 20, 40, 80 and 160 seconds, then 320 is clamped to
                        // 300 and stays there.
                        l3 = 2L * l3;
                        if(l3 > 0x493e0L)
                            l3 = 0x493e0L;
                    }
                }
            }
        } while(true);
        // Reached by the deadline or by a cancellation break; only the deadline case fires the
        // event.
        if(!OracleBackupTask.isCancelled(owner))
            OracleBackupTask.getEvent(owner).fireInterruptedBySystemEvent("Cannot get remote file list");
    }

    private final OracleBackupTask owner;
}
