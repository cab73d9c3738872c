/*
 * Uploads queued backup blocks one at a time on its own thread and turns each server reply into
 * backup-set events. run drains the shared EventPipe, calling sendRequest for each AdTask and then
 * finishBlock on it. sendRequest keeps resending one block until the first line of the server's
 * reply settles it, and calls waitForDeletion while the server reports a deletion in progress. The
 * quotaExceeded and finished flags and the sleeper latch are shared state, exposed through the
 * static accessors at the end so other package code can set them from outside.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BlockDispatcher implements Runnable
{
    private final long timeout = 60*60*6*1000; // 6 hours.
    /**
     * Registered on the event for the lifetime of dispatchLoop and removed again in its finally
     * block.
     */
    private AbstractLogListener listener = new DispatcherListener(this);
    private ResourceMessages messages = BackupContext.getMessages();
    private boolean quotaExceeded = false;
    private boolean finished = false;
    private BackupSetEvent event = null;
    private TimedLatch sleeper = new TimedLatch();
    private EventPipe queue;
    private AdTask currentRequest = null;
    /**
     * Block currently being sent; set by the drain loop and read by sendRequest.
     */
    private AdTask request;
    private int retryCount = 1;

    public BlockDispatcher(BackupSetEvent event, EventPipe queue)
    {
        this.event = event;
        this.queue = queue;
    }

    public final void run()
    {
        dispatchLoop();
    }

    /**
     * Holds the dispatcher's monitor for the whole run. Each pass first pauses on the sleeper with
     * 500 ms. It stops once the quota is exceeded and the queue is empty, and otherwise drains
     * every queued block. finishBlock runs after every normal return of sendRequest, skipped
     * blocks included; a throw leaves it uncalled and ends the loop.
     */
    private final synchronized void dispatchLoop()
    {
        event.addListener(listener);
        try
        {
            while (!finished)
            {
                sleeper.await(500);
                if (quotaExceeded && queue.isEmpty())
                {
                    return;
                }
                while ((request = (AdTask) queue.poll()) != null)
                {
                    sendRequest();
                    request.finishBlock();
                }
            }
        }
        catch (Throwable e)
        {
            // Any throw from sendRequest ends the dispatcher, including the bare Throwable raised
            // for a stopped server. The message is prefixed with the thread name and reported both
            // as an error log and as a system interruption.
            e.printStackTrace();
            String s = Thread.currentThread().getName() + " " + e.getMessage();
            event.fireLogErrorEvent(s);
            event.fireInterruptedBySystemEvent(s);
        }
        finally
        {
            // Runs on every exit path, including the quota return at the top of the loop.
            event.removeListener(listener);
        }
    }

    /**
     * Retries one block until a reply decides it, matching only the first reply line. OK and
     * USER_NOT_EXIST return. QUOTA_EXCEEDED sets the shared flag and returns. RETRY waits 5 s and
     * resends, and deleting waits for the server and then resends. SERVER_STOPPED throws. Other
     * XML replies are logged and the block is skipped. Any other line, end of stream included, is
     * dumped to stderr and the block is resent at once.
     */
    private final void sendRequest() throws Throwable
    {
        long endTime = System.currentTimeMillis() + timeout;
        long sleepPeriod = 5*60*1000;
        long defaultSleepPeriod = 5*1000;
        while (true)
        {
            // Every pass uses 5 s, so the RETRY message reports 5000 / 1000 = 5 seconds and the
            // wait that follows matches it.
            sleepPeriod = defaultSleepPeriod;
            // Once any block has hit the quota, this one is abandoned only when nothing else is
            // queued.
            if (quotaExceeded && queue.isEmpty())
            {
                return;
            }
            BufferedReader reader = null;
            String s = null;
            String message = null;

            try
            {
                // A new sender per attempt, so each retry opens a fresh stream.
                SimpleRequestSender sender = new BlockRequestSender(request, event);
                InputStream is = sender.getBlockStream();
                try
                {
                    reader = new BufferedReader(new InputStreamReader(is));
                    s = reader.readLine();
                    if ("<Reply><OK/></Reply>".equals(s))
                    {
                        return;
                    }

                    if ("<Reply><QUOTA_EXCEEDED/></Reply>".equals(s))
                    {
                        quotaExceeded = true;
                        message = messages.getMessage("BS_QUOTA_EXCEEDED");
                        event.fireLogErrorEvent(message);
                        event.fireInterruptedByQuotaEvent("<Reply><QUOTA_EXCEEDED/></Reply>");
                        event.fireQuotaExceededEvent("<Reply><QUOTA_EXCEEDED/></Reply>");
                        return;
                    }

                    if ("<Reply><RETRY/></Reply>".equals(s))
                    {
                        message = (String) messages.getMessage("BS_RETRY_SENDING_BLOCK", new Long(defaultSleepPeriod / 1000));
                        event.fireLogInfoEvent(message);
                        sleeper.await(sleepPeriod);
                        continue;
                    }
                    else if("<Reply><SERVER_STOPPED/></Reply>".equals(s))
                    {
                        message = (String) messages.getMessage("SERVER_STOPPED");
                        // Throwable is neither an IOException nor an Exception, so it passes both
                        // catch clauses below and ends dispatchLoop.
                        throw new Throwable(message);
                    }
                    else if ("<Reply><deleting/></Reply>".equals(s))
                    {
                        waitForDeletion(request);
                        continue;
                    }
                    else if("<ROOT><USER ERROR=\"USER_NOT_EXIST\"/></ROOT>".equals(s))
                    {
                        event.fireStopByDeleteUserEvent("");
                        return;
                    }
                    else
                    {
                        // A server-formatted error is logged once and the block is given up on
                        // through the break below. When the parser returns an empty string,
                        // nothing is logged.
                        if (s != null && (s.startsWith("<Reply>") || (s.indexOf("<ROOT>") > -1)))
                        {
                            String s3 = ReplyParser.getErrorMessage(s);
                            if (s3 == null)
                            {
                                event.fireLogErrorEvent(s);
                            }
                            else
                            {
                                if(!"".equals(s3))
                                {
                                    event.fireLogErrorEvent(s3);
                                }
                            }
                        }
                        else
                        {
                            message = (String) messages.getMessage("BS_RETRY_BLOCK", new Long(defaultSleepPeriod / 1000), s);
                            event.fireRetryLogInfoEvent(message);
                            // Prints the unexpected first line, which is printed as "null" at end
                            // of stream, then every remaining line, before resending without a
                            // pause.
                            do
                            {
                                System.err.println(s);
                            } while ((s = reader.readLine()) != null);
                            continue;
                        }
                    }
                    break;
                }
                finally
                {
                    // Runs on return, continue and throw alike, so each attempt closes its streams
                    // before the next one starts.
                    is.close();
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
            }
            catch (IOException ex)
            {
                // Network errors are retried straight away after the quota check below, with no
                // wait.
                message = (String) messages.getMessage("BS_RETRY_BLOCK", new Long(defaultSleepPeriod / 1000), ex.getMessage());
                event.fireRetryLogInfoEvent(message);
            }
            catch (Exception e)
            {
                // Any other exception skips the block rather than stopping the dispatcher.
                event.fireLogErrorEvent("[BackupSetDispatcher.sendRequest][UnknownException] Skip uploading current block. Error='" + e.getMessage() + "'");
                return;
            }

            if (quotaExceeded && queue.isEmpty())
            {
                return;
            }
        }
    }

    /**
     * Polls the server until deletion of the block's directory finishes. It returns at once for
     * non-block tasks and on any error. It also gives up after a fourth notYetStarted reply in a
     * row: loop goes 0, 1, 2, 3 over three such replies and the fourth sees 3 > 2. Any other
     * status resets the count. Polls are 5 s apart, and after the first minute each poll logs a
     * waiting message.
     */
    private final void waitForDeletion(AdTask task)
    {
        int loop = 0;
        if (!(task instanceof BackupBlock))
        {
            return;
        }
        BackupBlock block = (BackupBlock) task;
        long startTime = System.currentTimeMillis();
        // Only the first file is read, and only to name it in the waiting message.
        FieldLengthParamList fllist = (FieldLengthParamList) block.iterateFiles().next();
        while (true)
        {
            if (System.currentTimeMillis() - startTime > 60*1000)
            {
                event.fireLogInfoEvent("Waiting for deleting directory " + fllist.getFileName());
            }
            CdpGetDeleteDirectoryStatusCommand request = new CdpGetDeleteDirectoryStatusCommand(block.getName(), block.getPath(),
                block.getBackupSet(), block.getBackupJob(), 0, block.getUser());
            BufferedReader reader = null;
            try
            {
                InputStream is = request.openStream();
                try
                {
                    reader = new BufferedReader(new InputStreamReader(is));
                    String statusMessage = reader.readLine();
                    if ("<Reply><finished/></Reply>".equals(statusMessage))
                    {
                        return;
                    }
                    if ("<Reply><notYetStarted/></Reply>".equals(statusMessage))
                    {
                        if (loop > 2)
                        {
                            return;
                        }
                        loop++;
                    }
                    else
                    {
                        loop = 0;
                    }
                }
                finally
                {
                    is.close();
                    reader.close();
                }
            }
            catch (Exception ex)
            {
                return;
            }
            
            sleeper.await(5*1000);
        }
    }

    /**
     * These setters write the shared flags and return the value they set; getSleeper hands out the
     * latch the loops pause on.
     */
    static final boolean setQuotaExceeded(BlockDispatcher dispatcher, boolean quotaExceeded)
    {
        dispatcher.quotaExceeded = quotaExceeded;
        return quotaExceeded;
    }

    static final TimedLatch getSleeper(BlockDispatcher dispatcher)
    {
        return dispatcher.sleeper;
    }

    static final boolean setFinished(BlockDispatcher dispatcher, boolean finished)
    {
        dispatcher.finished = finished;
        return finished;
    }
}
