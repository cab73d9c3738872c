/*
 * Background loop that polls the manager's profile file until the manager's stopped flag is set.
 * When the file's modification time differs from the one the manager holds, it reloads the
 * profile, starts the sets and clears the aborted flag; when the file is missing, it sets aborted.
 * Errors in a pass are logged and the loop goes on.
 */
package com.ixdaria.obc;

class FileWatcherThread extends Thread
{
    private final CdpManager watcher;

    FileWatcherThread(CdpManager watcher, String name)
    {
        super(name);
        this.watcher = watcher;
    }

    public final void run()
    {
        // stopped is read once per pass, so setting it ends the loop after the current pass and
        // sleep.
        while (!watcher.stopped)
        {
            try
            {
                if (CdpManager.getProfileFile(watcher).exists())
                {
                    // Any difference, older or newer, counts as a change; this loop does not store
                    // the new time itself.
                    if (CdpManager.getProfileModified(watcher) != CdpManager.getProfileFile(watcher).lastModified())
                    {
                        watcher.reloadProfile();
                        watcher.startCdpSets();
                        if (CdpManager.isAborted(watcher))
                        {
                            CdpManager.setAborted(watcher, false);
                        }
                    }
                }
                else
                {
                    // A missing file only marks the manager as aborted, which slows polling below.
                    CdpManager.setAborted(watcher, true);
                }
            }
            catch (Exception e)
            {
                final LogManager logger = CdpManager.getLogger(watcher);
                final String logPrefix = CdpManager.getLogPrefix(watcher);
                StringBuffer sb = new StringBuffer();
                sb.append(logPrefix);
                sb.append("[erro] ");
                sb.append(e.getMessage());
                logger.log(sb.toString());
            }

            try
            {
                // Polls every 5 seconds normally and every 60 seconds while aborted, for example
                // after the profile file disappears.
                if (CdpManager.isAborted(watcher))
                {
                    Thread.sleep(60 * 1000L);
                }
                else
                {
                    Thread.sleep(5 * 1000L);
                }
            }
            catch (Exception ignored)
            {
            }
        }
    }
}
