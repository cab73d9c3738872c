/*
 * Background thread that keeps a backup task's running-status file set to UPLOAD and checks about
 * every two seconds for a stop file. It reads the task's backup set, event, lock and flags through
 * static accessors on OracleBackupTask. The loop ends when the task is cancelled, when it is
 * finished, or when the stop file appears; in the last case, the stop file's first line decides
 * who the interrupt is reported as coming from. Both status files are removed on the way out.
 */
package com.ixdaria.backup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

class InterruptWatcher2 extends Thread
{
    private final OracleBackupTask parent;

    InterruptWatcher2(OracleBackupTask parent)
    {
        this.parent = parent;
    }

    /**
     * The exact first line SCHEDULER fires a scheduler interrupt. Any other first line fires a
     * user interrupt carrying that text, which is null for an empty file. If the file cannot be
     * opened or read, a user interrupt with an empty string is fired.
     */
    private final void checkInterruptFile()
    {
        try
        {
            File stopFile = OracleBackupTask.getBackupSet(parent).getStopFile();
            BufferedReader stopReader = new BufferedReader(new FileReader(stopFile));
            try
            {
                String initBy = stopReader.readLine();

                if ("SCHEDULER".equals(initBy)) OracleBackupTask.getEvent(parent).fireInterruptedBySchedulerEvent(initBy);
                else OracleBackupTask.getEvent(parent).fireInterruptedByUserEvent(initBy);
            }
            finally
            {
                stopReader.close();
            }
        }
        catch (IOException exc)
        {
            OracleBackupTask.getEvent(parent).fireInterruptedByUserEvent("");
        }
    }

    public final void run()
    {
        try
        {
            FileStatusChannel runningFileStatusChannel =
                new FileStatusChannel(OracleBackupTask.getBackupSet(parent).getRunningFile());

            FileStatusChannel stopChannel = new FileStatusChannel(OracleBackupTask.getBackupSet(parent).getStopFile());

            // Set before the loop so the running marker exists from the start, not only after the
            // first wait.
            runningFileStatusChannel.setStatus("UPLOAD");

            try
            {
                int counter = 1;

                while (!OracleBackupTask.isCancelled(parent))
                {
                    // Waits on the task's primary lock between checks rather than sleeping.
                    OracleBackupTask.getPrimaryLock(parent).pause(2000L);

                    // Checked after the wait, so a task that finishes during the pause exits
                    // without looking at the stop file.
                    if (OracleBackupTask.isFinished(parent)) break;

                    if (stopChannel.isStatusSet())
                    {
                        checkInterruptFile();
                        break;
                    }

                    // Rewritten when it has gone missing, and also at counter 30, 60, 90 and so
                    // on, which is about once a minute when each pause lasts its full two seconds.
                    if (!runningFileStatusChannel.isStatusSet() || ((counter % 30) == 0))
                        runningFileStatusChannel.setStatus("UPLOAD");

                    if ((counter % 15) == 0) System.gc();

                    counter++;
                }
            }
            finally
            {
                // Runs on every exit path, so neither the running marker nor the stop file is left
                // behind.
                runningFileStatusChannel.removeStatus2();
                stopChannel.removeStatus2();
            }
        }
        catch (IOException exc)
        {
            // Failures creating the channels or writing the status end the thread with only an
            // error log event.
            OracleBackupTask.getEvent(parent).fireLogErrorEvent(exc.getMessage());
        }
    }

}
