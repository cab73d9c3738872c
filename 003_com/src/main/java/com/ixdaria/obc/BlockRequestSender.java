/*
 * Wraps an AdTask and keeps calling it until it returns a stream: getInputStreamWithRetry sends
 * the named request with its parameters, and getBlockStream opens the task's stream. Each attempt
 * that throws while the sender is not interrupted logs a retry message, waits on the backoff latch
 * and then doubles the delay from 5 s up to a 5 min cap, so the waits run 5, 10, 20, 40, 80, 160
 * and then 300 s. Each method registers a listener built on this sender for the length of its run
 * and removes it in finally, and the static getBackoff and setInterrupted expose the latch and the
 * flag.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Resends a request until it succeeds, the user interrupts it or the retry period ends.
 */
public class BlockRequestSender
{
    public static final String DEBUG_PROPERTY = System.getProperty("com.ixdaria.obc.core.rpc.SendRequestHandler.debug");

    /**
     * Debug is on only when the system property equals "true", ignoring case, and it shortens each
     * retry period from six hours to one minute.
     */
    public static final boolean debug = "true".equalsIgnoreCase(DEBUG_PROPERTY);

    private ObcRes messages = BackupContext.getRes();

    /**
     * The delay belongs to each instance and is never reset, so a second call on the same sender
     * starts from the last delay it reached.
     */
    private long retryDelay = 5000; // milliseconds 

    private boolean interrupted;
    
    private AdTask sender;
    
    private BackupSetEvent event; 
    
    private TimedLatch backoff = new TimedLatch();

	private String requestName;

	private HashMap requestParams;
	
    /**
     * Shared by all senders, this is the sum of every backoff wait; RestoreEventListener subtracts
     * it from elapsed time, and resetTotalWaitTime sets it back to zero.
     */
    private static long totalWaitTime = 0L;

    public BlockRequestSender(AdTask sender, BackupSetEvent event)
    {
        this.sender = sender;
        this.event = event; 
    }

    /**
     * Only this constructor sets requestName and requestParams, which getInputStreamWithRetry
     * sends; the other constructor sets the event field that getBlockStream uses.
     */
    public BlockRequestSender(AdTask sender, String name, HashMap params)
    {
        this.sender = sender;
        this.requestName = name;
        this.requestParams = params;
    }

    /**
     * The listener and the retry log messages go to the parameter event, not to the field of the
     * same name.
     */
    public final InputStream getInputStreamWithRetry(RestoreConfig event) throws StringBase, IOException
    {
        RestoreStopListener listener = new RestoreStopListener(this);
        event.addListener(listener);

        try
        {
            // 60000 * 6 * 60 ms is 21,600,000 ms, which is six hours; in debug mode the period is
            // 60,000 ms.
            long quit = debug ? System.currentTimeMillis() + 60000 : System.currentTimeMillis() + (60000 * 6 * 60);
            while (System.currentTimeMillis() <= quit)
            {
                // Checked before each attempt, so an interrupt that arrives during a wait ends the
                // loop with a USER_INTERRUPTED error.
                if (interrupted)
                {
                    throw new StringBase(messages.getMessage("USER_INTERRUPTED"));
                }
    
                try
                {
                    return sender.sendRequest(requestName, requestParams);
                }
                catch (Exception e)
                {
                    // If the flag is set when an attempt fails, the failure itself is rethrown
                    // instead of being retried.
                    if (!interrupted)
                    {
                        event.fireLogMessage(messages.getMessage("BS_RETRY_BLOCK", new Long(retryDelay / 1000)), "", -1);
                        backoff.await(retryDelay);
                        totalWaitTime += retryDelay;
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
                    else
                    {
                        throw e;
                    }
                }
            }
    
            // Reached only when the period has run out; null is returned only if the flag has been
            // set by then.
            if (!interrupted)
            {
                throw new IOException("Send request Fail");
            }
            return null;
        }
        finally
        {
            event.removeListener(listener);
        }
    }


    /**
     * Unlike getInputStreamWithRetry, an interrupt found before an attempt breaks the loop, and
     * the method then returns null instead of throwing.
     */
    public final InputStream getBlockStream() throws IOException
    {
        RefreshListener listener = new RefreshListener(this);
        event.addListener(listener);

        try
        {
            long quit = debug ? System.currentTimeMillis() + 60000 : System.currentTimeMillis() + (60000 * 6 * 60);
            while (System.currentTimeMillis() <= quit)
            {
                if (interrupted)
                {
                    break;
                }
    
                try
                {
                    return sender.openStream();
                }
                catch (Exception e)
                {
                    if (!interrupted)
                    {
                        BackupLogEvent evt = new BackupLogEvent();
                        // The exception message is used as a resource key; a second event then
                        // announces the retry delay, and the same event object carries both
                        // messages.
                        evt.key = messages.getMessage(e.getMessage());
                        evt.value = "";
                        evt.index = -1;
                        event.fireLogBackupEvent(evt);
                        evt.key = messages.getMessage("BS_RETRY_SENDING_BLOCK", new Long(retryDelay / 1000));
                        evt.value = "";
                        evt.index = -1;
                        event.fireLogBackupEvent(evt);
                        backoff.await(retryDelay);
                        totalWaitTime += retryDelay;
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
                    else
                    {
                        throw e;
                    }
                }
            }
    
            if (!interrupted)
            {
                throw new IOException("Send Block Fail");
            }
            return null;
        }
        finally
        {
            event.removeListener(listener);
        }
    }


    public static final long getTotalWaitTime()
    {
        return totalWaitTime;
    }


    public static final void resetTotalWaitTime()
    {
        totalWaitTime = 0L;
    }


    /**
     * Package-level access for listener code: getBackoff returns this sender's latch, and
     * setInterrupted stores the new flag and returns it.
     */
    static final TimedLatch getBackoff(BlockRequestSender sender)
    {
        return sender.backoff;
    }


    static final boolean setInterrupted(BlockRequestSender sender, boolean interrupted)
    {
        return sender.interrupted = interrupted;
    }

}
