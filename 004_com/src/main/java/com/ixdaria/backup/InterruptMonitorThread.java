/*
 * Watchdog thread for a running backup job. It marks the job's running file with "UPLOAD" and then
 * polls every 2 seconds. Polling ends when the job is done or cancelled, or when the stop file
 * appears. When the stop file appears, its first line decides whether a scheduler or a user
 * interruption event is fired. Both status markers are removed when the thread ends.
 */
package com.ixdaria.backup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

class InterruptMonitorThread extends Thread
{

    InterruptMonitorThread(BackupJobController backupjobcontroller)
    {
        owner = backupjobcontroller;
    }

    private final void readInterruptReason()
    {
        try
        {
            // A first line equal to "SCHEDULER" means a scheduler interruption. Any other line,
            // including null for an empty file, is passed on as a user interruption reason.
            File file = BackupJobController.getBackupSet(owner).getStopFile();
            BufferedReader bufferedreader = new BufferedReader(new FileReader(file));
            try
            {
                String s = bufferedreader.readLine();
                if("SCHEDULER".equals(s))
                    BackupJobController.getEventDispatcher(owner).fireInterruptedBySchedulerEvent(s);
                else
                    BackupJobController.getEventDispatcher(owner).fireInterruptedByUserEvent(s);
            }
            finally
            {
                bufferedreader.close();
            }
        }
        catch(IOException ioexception)
        {
            // A stop file that cannot be read counts as a user interruption with an empty reason.
            BackupJobController.getEventDispatcher(owner).fireInterruptedByUserEvent("");
        }
    }

    public final void run()
    {
        try
        {
            FileStatusChannel filestatuschannel = new FileStatusChannel(BackupJobController.getBackupSet(owner).getRunningFile());
            FileStatusChannel filestatuschannel2 = new FileStatusChannel(BackupJobController.getBackupSet(owner).getStopFile());
            // The running file is marked before the first poll.
            filestatuschannel.setStatus("UPLOAD");
            try
            {
                // The pass counter starts at 1, so the periodic actions first run on passes 15 and
                // 30.
                int i = 1;
                do
                {
                    if(BackupJobController.isDone(owner))
                        break;
                    // The done check runs before sleeping and the cancel check after, so a
                    // finished job exits without waiting another 2 seconds.
                    BackupJobController.getTimer(owner).sleep(2000L);
                    if(BackupJobController.isCancelled(owner))
                        break;
                    if(filestatuschannel2.isStatusSet())
                    {
                        readInterruptReason();
                        break;
                    }
                    // The marker is rewritten if it has gone missing, and also on every 30th pass,
                    // which is about once a minute at 2 seconds per pass.
                    if(!filestatuschannel.isStatusSet() || i % 30 == 0)
                        filestatuschannel.setStatus("UPLOAD");
                    // A garbage collection is requested every 15th pass, about every 30 seconds.
                    if(i % 15 == 0)
                        System.gc();
                    i++;
                } while(true);
            }
            finally
            {
                // Both markers are removed however the loop ends, including by exception.
                filestatuschannel.removeStatus2();
                filestatuschannel2.removeStatus2();
            }
        }
        catch(IOException ioexception)
        {
            // An IOException from the status channels is logged as an error, and no interruption
            // event is fired.
            BackupJobController.getEventDispatcher(owner).fireLogErrorEvent(ioexception.getMessage());
        }
    }

    private final BackupJobController owner;
}
