/*
 * Posts one RPC call and, on failure, waits and retries with a doubling delay until it succeeds, a
 * deadline passes or the user cancels. While it runs, an AbortListener on the context's ui wakes
 * the wait and sets the interrupted flag. Retry notices go to the same ui as messages. The delay
 * is kept per instance, so calling sendWithRetry again on the same sender starts from the last
 * delay.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcRes;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Provide capabilities for sending request to server with back off retry.
 */
public class RetryingSender
{
    /**
     * Setting this system property to true shortens the retry window from six hours to one minute.
     */
    public static final String  debugProperty = System.getProperty("com.ixdaria.obc.core.rpc.SendRequestHandler.debug");
    public static final boolean debugEnabled  = "true".equalsIgnoreCase(debugProperty);

    private ObcRes              resources     = BackupContext.getResources();
    /**
     * Starts at 5 s and doubles after each failed attempt up to 300 s: 5, 10, 20, 40, 80, 160,
     * then 300 for every later try.
     */
    private long                retryDelay    = 5 * 1000;
    private boolean             interrupted;
    private ServerRequest       request;
    private SignalGate          sleeper       = new SignalGate();
    private String              rpcName;
    private HashMap             params;

    /**
     * Static, so it sums waiting time across all instances; it adds the full delay even when a
     * cancel cut the wait short.
     */
    private static long         totalRetryTime = 0;

    /**
     * Create a <code>RetryingSender</code> with given request.
     */
    public RetryingSender(ServerRequest rq)
    {
        request = rq;
    }

    public RetryingSender(ServerRequest rq, String rpcName, HashMap params)
    {
        this(rq);

        this.rpcName = rpcName;
        this.params = params;
    }

    /**
     * Send request to server with retry interval ( 5 sec, 10 sec , 20sec, ...., 5 mins and max 6 hours).
     */
    public InputStream sendWithRetry(RestoreContext context) throws RestoreException, IOException
    {

        AbortListener abortListener = new AbortListener(this);
        // Registered before the loop and removed in finally, so a cancel reaches only this call
        // and the listener never outlives it.
        context.ui.addListener(abortListener);
        try
        {
            long retryEnd = debugEnabled ? System.currentTimeMillis() + (60 * 1000) : System
                    .currentTimeMillis()
                    + (6 * 60 * 60 * 1000);
            while (System.currentTimeMillis() <= retryEnd)
            {
                if (interrupted) { throw new RestoreException(resources.getMessage("USER_INTERRUPTED")); }

                try
                {
                    return request.doPost(rpcName, params);
                }
                catch (Exception ex)
                {
                    // A failure raised after a cancel is rethrown as is rather than retried.
                    if (interrupted) { throw ex; }

                    context.ui.onMessage(resources.getMessage(ex.getMessage()), "", -1);
                    String status =
                            resources.getMessage("BS_RETRY_BLOCK", new Long(retryDelay / 1000));
                    context.ui.onMessage(status, "", -1);
                    sleeper.awaitSignal(retryDelay);
                    totalRetryTime += retryDelay;
                    if (retryDelay != 5 * 60 * 1000)
                    {
                        retryDelay *= 2;

                        if (retryDelay > 5 * 60 * 1000) retryDelay = 5 * 60 * 1000;
                    }
                }
            }
            // Deadline passed: a cancel seen here returns null instead of failing.
            if (interrupted) return null;
            throw new IOException("Send request Fail");
        }
        finally
        {
            context.ui.removeListener(abortListener);
        }
    }

    public InputStream openStream() throws IOException
    {
        return request.send();
    }

    /**
     * Reset the total time for the retry.
     */
    public static void resetTotalRetryTime()
    {
        totalRetryTime = 0;
    }

    // Accessors used by AbortListener to interrupt the retry loop

    static SignalGate getSleeper(RetryingSender sender)
    {
        return sender.sleeper;
    }

    static boolean setInterrupted(RetryingSender sender, boolean interrupted)
    {
        sender.interrupted = interrupted;
        return interrupted;
    }
}
