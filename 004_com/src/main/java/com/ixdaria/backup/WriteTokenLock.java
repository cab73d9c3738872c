/*
 * Lets many threads hold write tokens at once, while a freeze waits for all tokens to be returned
 * and blocks new ones. All state is guarded by the LoggedFileSystem passed in, and its wait and
 * notifyAll link the two sides: releases wake a freezing thread, and unfreeze wakes blocked
 * acquirers. Callers pair each acquire with a release and each freeze with an unfreeze.
 */
package com.ixdaria.backup;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * A modified Lock to allow LoggedFileSystem to manage changes to its frozen state.
 *
 */
class WriteTokenLock
{
    /**
     * Lock object for every method here, so code elsewhere that synchronizes on the same
     * LoggedFileSystem is also excluded from these calls.
     */
    private final LoggedFileSystem monitor;

    private boolean frozen;
    /**
     * Number of tokens currently held; it is raised only when no freeze is in effect.
     */
    private int tokenCount;
    /**
     * Maps thread name to acquisition time and label; kept only in debug mode and read by freeze
     * to report who holds tokens.
     */
    private HashMap tokenHolders;
    
    private WriteTokenLock(LoggedFileSystem monitor)
    {
        this.monitor = monitor;
        frozen = false;
        tokenCount = 0;
        tokenHolders = new HashMap();
    }

    public final void acquireWriteToken() throws IndexWriteException 
    {
        acquireWriteTokenFor("");
    }
    
    public final void acquireWriteTokenFor(String profiling) throws IndexWriteException
    {
        synchronized (monitor)
        {
            try
            {
                // Loops because wait can return on the 15-minute timeout or on a notifyAll while
                // the lock is still frozen, so the flag is rechecked each time.
                while (frozen)
                {
                    LoggedFileSystem.logDebug(Thread.currentThread().getName() + " Waiting for write token. Number of tokens = " + tokenCount);
                    monitor.wait(15 * 60 * 1000);
                }
                
                if(LfsDebugConfig.lfsDebug) {
                    // FileEntry2 is used as a record here: its size field holds the acquisition
                    // time and its path holds the profiling label, which is how freeze reads them
                    // back.
                    this.tokenHolders.put(Thread.currentThread().getName(), new FileEntry2(this, System.currentTimeMillis(), profiling));
                    LoggedFileSystem.logDebug(Thread.currentThread().getName() + "Write " + profiling);
                }

                tokenCount++;
            }
            catch (InterruptedException e)
            {
                // An interrupted wait surfaces as IndexWriteException, and no token is taken.
                throw new IndexWriteException(e.getMessage());
            }
        }
    }
        
    public final void releaseWriteToken() 
    {
        releaseWriteTokenFor("");
    }

    public final void releaseWriteTokenFor(String profiling) 
    {
        synchronized (monitor)
        {
            tokenCount--;
            if( LfsDebugConfig.lfsDebug ) {
                this.tokenHolders.remove(Thread.currentThread().getName());
                LoggedFileSystem.logDebug(Thread.currentThread().getName() + "Release " + profiling);
            }
            if (tokenCount > 0)
            {
                LoggedFileSystem.logDebug(Thread.currentThread().getName() + " Released write token. Number of tokens = " + tokenCount);
            }
            // notifyAll wakes any thread waiting in freeze so it rechecks the count, even while
            // tokens remain.
            monitor.notifyAll();
        }
    }
    
    public final void freeze() throws IndexWriteException
    {
        synchronized (monitor)
        {
            try
            {   
                // Setting frozen first stops new acquirers while the loop below drains current
                // holders; on a normal return no token is held and frozen stays true until
                // unfreeze. If the wait is interrupted, frozen also stays true.
                frozen = true;
                LoggedFileSystem.logDebug(Thread.currentThread().getName() + " Freezing lfs. Number of token = " + tokenCount);
                while (tokenCount > 0)
                {
                    LoggedFileSystem.logDebug(Thread.currentThread().getName() + " Waiting to freeze lfs. Number of token = " + tokenCount);
                    if( LfsDebugConfig.lfsDebug ) {
                        Set keys = this.tokenHolders.keySet();
                        Iterator it = keys.iterator();
                        while(it.hasNext()) {
                            String threadName = (String)it.next();
                            FileEntry2 fileEntry2 = (FileEntry2)this.tokenHolders.get(threadName);
                            LoggedFileSystem.logDebug( "Threads having tokens = " + threadName + ", token obtained at " + new Date(fileEntry2.getSize()) + ", message: " + fileEntry2.getPath());
                        }
                    }

                    // Woken by releaseWriteTokenFor or by the 15-minute timeout, after which the
                    // holders are logged again in debug mode.
                    monitor.wait(15 * 60 * 1000);
                }
            }
            catch (InterruptedException e)
            {
                throw new IndexWriteException(e.getMessage());
            }   
        }
    }
    
    public final void unfreeze()
    {
        synchronized (monitor)
        {
            frozen = false;
            LoggedFileSystem.logDebug(Thread.currentThread().getName() + " Unfreezing lfs. Number of token = " + tokenCount);
            // Wakes every thread blocked in acquireWriteTokenFor so each rechecks the frozen flag.
            monitor.notifyAll();
        }       
    }
}
