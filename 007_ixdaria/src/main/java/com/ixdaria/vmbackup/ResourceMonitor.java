/*
 * Shares open backup file systems among backup jobs, keeping them in an LRU cache keyed by user
 * name and backup set id. waitForBackupSet opens a file system or reuses the cached one. It blocks
 * in five-second waits while another thread owns it, while an owner request finds it already open,
 * or while it is corrupted or stale but still open. releaseBFS lowers the open count and closes
 * the file system once it is unused or the caller passes isOwner. As a PeriodicTask, doAction
 * updates every cached file system, commits those that need it and closes any that fail or are
 * unused, while postStop commits and closes them all and makes later requests fail.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.afc.event.CorruptIndexHandler;
import com.ixdaria.afc.event.SystemEventFirer;
import com.ixdaria.afc.util.PeriodicTask;

import java.io.File;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

public class ResourceMonitor extends PeriodicTask implements Lifecycle
{
    /**
     * System property read once at class load; a value of "true" in any case enables commit and
     * close logging.
     */
    private static final String debugProperty    = System.getProperty("com.ixdaria.afc.bfs.ResourceMonitor.debug");

    private static final boolean debugEnabled    = "true".equalsIgnoreCase(debugProperty);

    private static final String infoProperty     = System.getProperty("com.ixdaria.afc.bfs.ResourceMonitor.info");

    /**
     * Info logging is on when its own property is "true" or when debug logging is on.
     */
    private static final boolean infoEnabled     = debugEnabled || "true".equalsIgnoreCase(infoProperty);

    /**
     * Maps makeKey strings to OpenBackupFileSystem entries; it is built with 1024 as its argument.
     */
    private Cache                bfsCache        = new LruCache(1024);

    // flag for whether this is stopped
    private boolean              stopped         = false;

    /**
     * Creates new file systems in waitForBackupSet; postStop sets it to null.
     */
    public BackupFileSystemFactory factory;

    /**
     * Root under which each user's directory is placed when a file system is created.
     */
    private String               baseDir;

    private SystemEventFirer     eventFirer;

    /**
     * Receives the backup set home of any file system closed as corrupted, before its index files
     * are deleted.
     */
    private CorruptIndexHandler  corruptIndexHandler;

    /**
     * Constructor to be used to create the resource monitor.
     * 
     * @param factory
     *            BackupFileSystemFactory
     * @param baseDir
     *            Base Directory of the data store
     * @param eventFirer
     *            SystemEventFirer
     * @param corruptIndexHandler
     *            handler for corrupted index files
     */
    public ResourceMonitor(BackupFileSystemFactory factory,
                              String               baseDir,
                              SystemEventFirer     eventFirer,
                              CorruptIndexHandler  corruptIndexHandler)
    {
        super(10000L); // resource monitor cycle = 10 seconds.
        
        this.factory = factory;
        this.baseDir = baseDir;
        this.eventFirer = eventFirer;
        
        // A null handler is replaced with a default CorruptIndexHandler, so closeKey can always
        // call it.
        if (corruptIndexHandler == null)
        {
            this.corruptIndexHandler = new CorruptIndexHandler();
        }
        else
        {
            this.corruptIndexHandler = corruptIndexHandler;
        }
    }

    @Override
    public synchronized void doAction()
    {
        // closeKey removes entries from bfsCache during the loop, so the loop walks the snapshot
        // set rather than the cache.
        LinkedHashSet set = bfsCache.snapshot(true);

        Iterator itr = set.iterator();
        while (itr.hasNext())
        {
            // Each element is a Map.Entry with a makeKey string as its key and an
            // OpenBackupFileSystem as its value.
            Map.Entry entry = (Map.Entry) itr.next();

            String key = (String) entry.getKey();

            OpenBackupFileSystem obs = (OpenBackupFileSystem) entry.getValue();

            boolean close = false;
            try
            {
                BaseBackupFileSystem bfs = obs.fs;

                try
                {
                    // update runs on every cycle; commit and afterCommit run only when the entry
                    // reports needsCommit.
                    bfs.update();
                    if (obs.needsCommit())
                    {
                        if (debugEnabled)
                        {
                            String log = "[ResourceMonitor.doAction] Committing " + obs.toString() + " ...";
                            eventFirer.fireSystemInfoEvent(log);
                        }
                        
                        // Stamped before commit runs, so lastCommit is set even if commit throws.
                        obs.lastCommit = System.currentTimeMillis();
                        bfs.commit();
                        bfs.afterCommit();
                    }
                }
                catch (Throwable t)
                {
                    // a failed update always closes the file system
                    close = true;
                    // Rethrown so the outer catch reports it, after the finally block below has
                    // closed the file system.
                    throw t;
                }
                finally
                {
                    // Closed after any failure, or when the entry reports it is unused; closeKey
                    // also removes it from the cache.
                    if (close || obs.isUnused())
                    {
                        if (debugEnabled)
                        {
                            String log = "[ResourceMonitor.doAction] Closing " + obs.toString() + " ...";
                            eventFirer.fireSystemInfoEvent(log);
                        }
                        
                        closeKey(bfs, key);
                    }
                }
            }
            catch (Throwable t)
            {
                // Failures are reported per entry and the loop moves on, so one broken file system
                // does not stop the others being updated.
                String msg = "[ResourceMonitor.doAction] Failed to update BackupFileSystem for " + obs.fs.toString();

                BackupFileSystemException ex = new BackupFileSystemException(msg, t);
                eventFirer.fireSystemErrorEvent(ex);
                ex.printStackTrace();
            }
        }

        // Drops the snapshot's references once the cycle is done.
        set.clear();
    }

    /**
     * To perform cleanup after the run method has stopped.
     */
    @Override
    public synchronized void postStop()
    {
        // Set first, so any waitForBackupSet or releaseBFS call after this point throws instead of
        // touching closed file systems.
        stopped = true;

        Iterator itr = bfsCache.entryIterator(true);
        while (itr.hasNext())
        {
            OpenBackupFileSystem obs = (OpenBackupFileSystem) ((Map.Entry) itr.next()).getValue();
            try
            {
                if (debugEnabled)
                {
                    String log = "[ResourceMonitor.postStop] Closing " + obs.toString() + " ...";
                    eventFirer.fireSystemInfoEvent(log);
                }

                // Each file system is updated and committed, and is closed in the finally block
                // even when either step throws.
                try
                {
                    obs.fs.update();
                    obs.fs.commit();
                }
                finally
                {
                    // A null key stops closeKey from removing the entry from bfsCache while the
                    // iterator is open; itr.remove does that instead.
                    closeKey(obs.fs, null);
                }

                // Reached only if the close succeeded; an entry whose close threw stays in the
                // cache.
                itr.remove();
            }
            catch (Throwable t)
            {
                String msg = "[ResourceMonitor.postStop] Failed to close BackupFileSystem " + obs.fs.toString();

                BackupFileSystemException ex = new BackupFileSystemException(msg, t);
                eventFirer.fireSystemErrorEvent(ex);
                ex.printStackTrace();
            }
        }

        // Later waitForBackupSet calls throw on stopped before they reach factory.
        factory = null;
    }

    /**
     * To get BackupFileSystem Object. Waits while the backup set is owned or in use by another job.
     * 
     * @param userName
     *            UserName of the backup set
     * @param backupSetID
     *            ID of the backup set
     * @param backupSetHome
     *            Backup Set directory
     * @param backupSetEncryptionKey
     *            Encryption Key
     * @param sBackupJob
     *            Backup Job name which opens the backup set
     * @param owner
     *            Whether current backup job is the owner
     * 
     * @throws BackupFileSystemOpenException
     *             BackupFileSystem open failed
     * @throws BackupFileSystemCloseException
     *             BackupFileSystem close failed
     * @throws BackupSetAccessException
     *             unable to access backup set
     * @throws InterruptedException
     *             Thread was interrupted
     * 
     * @return BackupFileSystem Object
     */
    public synchronized BackupFileSystem waitForBackupSet(String  userName,
                                                             String  backupSetID,
                                                             String  backupSetHome,
                                                             String  backupSetEncryptionKey,
                                                             String  sBackupJob,
                                                             boolean owner) throws BackupFileSystemOpenException,
                                                                            BackupFileSystemCloseException,
                                                                            BackupSetAccessException,
                                                                            InterruptedException
    {
        if (stopped)
        {
            String msg = "[ResourceMonitor.getBFS] ResourceMonitor has been stopped already";

            throw new InterruptedException("[ResourceMonitor.getBFS] ResourceMonitor has been stopped already");
        }

        OpenBackupFileSystem obs = null;

        // E.g. user "user1" and backup set "bs1" give the key "user1+bs1".
        String key = makeKey(userName, backupSetID);
        while (true)
        {
            // Rechecked on every pass, because waitFor releases the lock and postStop may run in
            // the meantime.
            if (stopped)
            {
                throw new InterruptedException("[ResourceMonitor.getBFS] ResourceMonitor has been stopped already");
            }

            obs = (OpenBackupFileSystem) bfsCache.get(key);
            
            // No cached entry: a new file system is created, counted as opened once for this
            // caller and returned at once, without the markOpened call made on the reuse path
            // below.
            if (obs == null)
            {
                if (infoEnabled)
                {
                    String msg = MessageFormat.format("[ResourceMonitor.getBFS][{3}] Creating new BackupFileSystem for sUserName={0} sBackupSetID={1} sBackupJob={2}", new Object[] {userName,
                                                                                                                                                                                           backupSetID,
                                                                                                                                                                                           sBackupJob,
                                                                                                                                                                                           Thread.currentThread().getName() });

                    eventFirer.fireSystemInfoEvent(msg);
                }

                // must use base dir here. not the data stored in its backupSetHome yet.
                File rootDir = new File(baseDir, userName);

              BackupFileSystem bfs = factory.create(rootDir.getPath(), backupSetID, backupSetHome, backupSetEncryptionKey, eventFirer);
              // The calling thread becomes owner only when owner is true.
              obs = new OpenBackupFileSystem(bfs, (owner ? Thread.currentThread() : null));
                
                bfsCache.put(key, obs);

                ++obs.openCount;
                if (sBackupJob != null)
                {
                    obs.jobs.add(sBackupJob);
                }
                
                return obs.fs;
            }
            else if (owner && obs.owner == null)
            {
                obs.owner = Thread.currentThread();
                obs.fs.setOwner(Thread.currentThread(), "[ResourceMonitor.getBFS]");
            }

            // skip means another thread owns the entry; inUse means an owner request while the
            // entry is still held open; corrupted and stale come from the file system itself.
            boolean skip = (obs.owner != null && obs.owner != Thread.currentThread());
            boolean corrupted = obs.fs.isCorrupted();
            boolean stale = obs.fs.isStale();
            boolean inUse = (owner && obs.openCount > 0);

            // Example: an owner request that finds openCount 1 and no owner claims ownership
            // above, then sees inUse and waits in 5-second steps until the count drops to 0.
            if (skip || inUse || corrupted || stale)
            {
                // A corrupted or stale entry that nobody holds open is closed and removed, and the
                // next pass creates a fresh one; if it is still open, this caller waits for it to
                // be released.
                if (!skip && !inUse && (corrupted || stale))
                {
                    if (obs.openCount <= 0)
                    {
                        closeKey(obs.fs, key);
                    }
                    else
                    {
                        waitFor(userName, backupSetID);
                    }
                }
                else
                {
                    waitFor(userName, backupSetID);
                }
            }
            else
            {
                break;
            }
        }

        // Reuse path: the caller is counted, the file system is marked opened, and a job name is
        // recorded only once.
        obs.openCount++;
        obs.fs.markOpened();
        {
            if (sBackupJob != null && !obs.jobs.contains(sBackupJob))
            {
                obs.jobs.add(sBackupJob);
            }
        }

        if (infoEnabled)
        {
            String msg = MessageFormat.format("[ResourceMonitor.getBFS][{1}] Returning {0}", new Object[] { obs.toString(), Thread.currentThread().getName() });

            eventFirer.fireSystemInfoEvent(msg);
        }
        
        return obs.fs;
    }

    /**
     * To release BackupFileSystem Object.
     * 
     * @param bfs
     *            BackupFileSystem Object
     * @param sBackupJob
     *            Backup Job name which needed to be released.
     * @param isOwner
     *            Whether the BackupFileSystem should be closed right away
     * 
     * @throws BackupFileSystemException
     *             ResourceMonitor stopped or BackupFileSystem close failed
     */
    public synchronized void releaseBFS(BackupFileSystem bfs, String sBackupJob, boolean isOwner) throws BackupFileSystemException
    {
        if (stopped)
        {
            throw new BackupFileSystemException("[ResourceMonitor.releaseBFS] ResourceMonitor has been stopped already");
        }

        String key = makeKey(bfs.getUserName(), bfs.getBackupSetId());
        OpenBackupFileSystem obs = (OpenBackupFileSystem) bfsCache.get(key);

        // A missing entry is tolerated, and the call returns without error.
        if (obs == null)
        {
            if (infoEnabled)
            {
                String msg = MessageFormat.format("[ResourceMonitor.releaseBFS] Cannot find OpenBFS for bs={0}, sBackupJob={1}. It might have been removed by doAction() already.", new Object[] { bfs.toString(), sBackupJob });

                eventFirer.fireSystemInfoEvent(msg);
            }
            
            return;
        }
        
        // Touched before any early return, so even a release that changes nothing refreshes the
        // entry.
        obs.touch();

        // While openedCount() is positive, the release returns here and leaves openCount, jobs and
        // owner unchanged.
        if (obs.openedCount() > 0)
        {
            if (infoEnabled)
            {
                String msg = MessageFormat.format("[ResourceMonitor.releaseBFS][{4}] bs={0} sBackupJob={1} obs={2} openedCount={3}", new Object[] { bfs.toString(),
                                                                                                                                                       sBackupJob,
                                                                                                                                                       obs.toString(),
                                                                                                                                                       Integer.valueOf(obs.openedCount()),
                                                                                                                                                       Thread.currentThread().getName() });
                eventFirer.fireSystemInfoEvent(msg);
            }
            
            return;
        }

        if (infoEnabled)
        {
            String msg = MessageFormat.format("[ResourceMonitor.releaseBFS][{3}] bs={0} sBackupJob={1} obs={2}", new Object[] { bfs.toString(),
                                                                                                                                 sBackupJob,
                                                                                                                                 obs.toString(),
                                                                                                                                 Thread.currentThread().getName() });
            eventFirer.fireSystemInfoEvent(msg);
        }

        obs.openCount--;
        if (sBackupJob != null)
        {
            obs.jobs.remove(sBackupJob);
        }

        // Ownership is dropped only by the thread that holds it.
        if (obs.owner != null && obs.owner == Thread.currentThread())
        {
            obs.owner = null;
        }

        // isOwner forces a close even when other openers remain.
        if (obs.isUnused() || isOwner)
        {
            closeKey(obs.fs, key);
        }
    }

    /**
     * @return the size of bfsCache
     */
    public int size()
    {
        return bfsCache.size();
    }

    /**
     * Closes the file system and, for a non-null key, removes it from the cache. A corrupted file
     * system, or any file system when DEBUG_FS is set, has its home passed to the corrupt-index
     * handler and its index files deleted. release runs in the finally block, so it happens even
     * when close or the cleanup throws.
     */
    private void closeKey(BaseBackupFileSystem bfs, String key) throws BackupFileSystemOpenException, BackupFileSystemCloseException
    {
        if (infoEnabled)
        {
            String msg = MessageFormat.format("[ResourceMonitor.closeKey] Close bs and remove it from OpenBFS cache for sKey={0}", new Object[] { key });
            eventFirer.fireSystemInfoEvent(msg);
        }

        try
        {
            bfs.close();
            
            if (key != null)
            {
                bfsCache.remove(key);
            }

            if (bfs.isCorrupted() || DEBUG_FS)
            {
                String msg = MessageFormat.format("[ResourceMonitor.getBFS] Deleting index files for BackupSetHome=''{0}'' because it is corrupted.", new Object[] { bfs.getBackupSetHome() });
                eventFirer.fireSystemInfoEvent(msg);

                corruptIndexHandler.handleCorruptIndex(bfs.getBackupSetHome());
                bfs.deleteIndexFiles();
            }
        }
        finally
        {
            bfs.release();
        }
    }

    /**
     * wait releases this object's lock for up to 5000 ms, letting releaseBFS, doAction and other
     * callers run. Whether woken early or timed out, the caller's loop then re-checks the entry.
     */
    private synchronized void waitFor(String userName, String clientguid) throws InterruptedException
    {
        if (infoEnabled)
        {
            String msg = MessageFormat.format("[ResourceMonitor.wait] Waiting {0}ms when requesting BackupSet for sUserName={1} sBackupSetID=''{2}''", new Object[] { new Long(5000L),
                                                                                                                                                                    userName,
                                                                                                                                                                    clientguid });

            eventFirer.fireSystemInfoEvent(msg);
        }

        this.wait(5000L);
    }

    /**
     * The key is userName, then "+", then the backup set id.
     */
    private static final String makeKey(String userName, String clientGuid)
    {
        return userName + "+" + clientGuid;
    }

}
