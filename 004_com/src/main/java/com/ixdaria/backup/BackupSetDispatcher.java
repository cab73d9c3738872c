/*
 * Sends queued remote requests to the server one at a time and turns each server reply into events
 * on the backup set. run drains the MessageQueue, polling every 500 ms. For each request,
 * sendRequest reads the first reply line and then finishes, retries with a doubling back-off until
 * a six-hour deadline, waits for a server-side deletion through waitForDeletion, or reports the
 * reply and drops the request. The quotaExceeded and stopped flags and the PauseGate are also
 * reachable from other package classes through the static accessors. Dispatching ends when stopped
 * is set, when quota is exceeded and the queue is empty, or when a Throwable escapes.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BackupSetDispatcher implements Runnable
{
    /**
     * 21600000 ms is six hours; it caps how long waitForDeletion keeps polling.
     */
    private final long timeoutMs = 21600000L;

    /**
     * Attached to the backup set event only while dispatchRequests runs, and it is given this
     * dispatcher.
     */
    private LogEventListener listener = new DispatcherLogListener(this);

    private LocaleUtil messages = ObcConfig.getRes();

    /**
     * Once set, both loops stop as soon as the queue is empty, and no further requests are
     * retried.
     */
    private boolean quotaExceeded = false;

    private boolean stopped = false;

    private BackupSetEvent backupSetEvent = null;

    /**
     * Every wait in this class goes through this gate: the 500 ms queue poll, the retry back-off
     * and the 5 s deletion poll.
     */
    private PauseGate timer = new PauseGate();

    private MessageQueue queue;

    private AbstractRemoteRequest currentRequest = null;

    /**
     * The request being sent; dispatchRequests sets it and sendRequest reads it, so the two
     * methods share it through this field.
     */
    private AbstractRemoteRequest request;

    private int counter = 1;

    public BackupSetDispatcher(BackupSetEvent backupSetEvent, MessageQueue queue)
    {
        this.backupSetEvent = backupSetEvent;
        this.queue = queue;
    }

    public final void run()
    {
        this.dispatchRequests();
    }

    private final synchronized void dispatchRequests()
    {
        // Added before the loop and removed in the finally block, so the listener is attached only
        // while requests are being dispatched.
        this.backupSetEvent.addListener(this.listener);

        try
        {
            while (!this.stopped)
            {
                this.timer.await(500L);

                // Quota is exhausted and nothing is left to send, so the dispatcher ends without
                // an error event.
                if (this.quotaExceeded && this.queue.isEmpty())
                {
                    return;
                }

                // Drains the queue completely, finishing each request (retries included) and
                // clearing it before the next dequeue.
                while ((this.request = (AbstractRemoteRequest)this.queue.dequeue()) != null)
                {
                    this.sendRequest();
                    this.request.clear();
                }
            }
        }
        catch (Throwable e)
        {
            // Reached by the SERVER_STOPPED Throwable, the retry-deadline exception or any other
            // escaping error; the message is prefixed with the thread name and reported as both a
            // log error and a system interruption.
            e.printStackTrace();

            String message = new StringBuffer().append(Thread.currentThread().getName()).append(" ").append(e.getMessage()).toString();
            this.backupSetEvent.fireLogErrorEvent(message);
            this.backupSetEvent.fireInterruptedBySystemEvent(message);
        }
        finally
        {
            this.backupSetEvent.removeListener(this.listener);
        }
    }

    private final void sendRequest() throws Throwable
    {
        // The deadline is fixed at the first attempt, six hours ahead; the back-off starts at 5 s
        // and is capped at 300 s.
        long deadline = System.currentTimeMillis() + 21600000L;
        long maxDelayMs = 300000L;
        long delayMs = 5000L;

        // Retries the same request until a final reply returns; the loop ends early only when
        // quota is exceeded and the queue is empty.
        while (!this.quotaExceeded || !this.queue.isEmpty())
        {
            BufferedReader reader = null;

            try
            {
                // Each pass opens a new stream for the request, and only the first line of the
                // reply is examined.
                InputStream in = this.request.openStream();

                String reply;

                try
                {
                    reader = new BufferedReader(new InputStreamReader(in));
                    reply = reader.readLine();

                    if ("<Reply><OK/></Reply>".equals(reply))
                    {
                        return;
                    }
                    else if ("<Reply><QUOTA_EXCEEDED/></Reply>".equals(reply))
                    {
                        // The flag is set here so that dispatchRequests stops once the queue
                        // drains; both quota events carry the raw reply text.
                        this.quotaExceeded = true;
                        reply = this.messages.getMessage("BS_QUOTA_EXCEEDED");
                        this.backupSetEvent.fireLogErrorEvent(reply);
                        this.backupSetEvent.fireInterruptedByQuotaEvent("<Reply><QUOTA_EXCEEDED/></Reply>");
                        this.backupSetEvent.fireQuotaExceededEvent("<Reply><QUOTA_EXCEEDED/></Reply>");
                        return;
                    }
                    else if ("<Reply><RETRY/></Reply>".equals(reply))
                    {
                        // Not final: falls through to the back-off wait below and sends the same
                        // request again.
                        reply = this.messages.getMessageWithArg("BS_RETRY_SENDING_BLOCK", new Long(delayMs / 1000L));
                        this.backupSetEvent.fireLogInfoEvent(reply);
                    }
                    else if ("<Reply><SERVER_STOPPED/></Reply>".equals(reply))
                    {
                        reply = this.messages.getMessage("SERVER_STOPPED");
                        // A plain Throwable is not an Exception, so it bypasses both catch blocks
                        // below, closes the streams in finally and ends the dispatcher in
                        // dispatchRequests.
                        throw new Throwable(reply);
                    }
                    else if ("<Reply><deleting/></Reply>".equals(reply))
                    {
                        // Waits until the server finishes deleting, then the loop sends the
                        // request again after the back-off.
                        this.waitForDeletion(this.request);
                    }
                    else if ("<ROOT><USER ERROR=\"USER_NOT_EXIST\"/></ROOT>".equals(reply))
                    {
                        // The user account no longer exists, so the request is dropped after the
                        // stop event fires.
                        this.backupSetEvent.fireStopByDeleteUserEvent("");
                        return;
                    }
                    else
                    {
                        // Any other reply is treated as an error and the request is dropped;
                        // nothing is logged when the parser returns an empty string.
                        reply = ReplyParser.parseErrorReply(reply);

                        if (!"".equals(reply))
                        {
                            this.backupSetEvent.fireLogErrorEvent(reply);
                        }

                        return;
                    }
                }
                finally
                {
                    in.close();

                    if (reader != null)
                    {
                        reader.close();
                    }
                }
            }
            catch (IOException e)
            {
                // Connection or read failures are retried; the message includes the coming wait in
                // seconds and the error text.
                String message = this.messages.getMessageWithArgs("BS_RETRY_BLOCK", new Long(delayMs / 1000L), e.getMessage());
                this.backupSetEvent.fireRetryLogInfoEvent(message);
            }
            catch (Exception e)
            {
                // Any other Exception skips this request only, and dispatching continues with the
                // next one.
                this.backupSetEvent.fireLogErrorEvent(new StringBuffer().append("[BackupSetDispatcher.sendRequest][UnknownException] Skip uploading current block. Error='").append(e.getMessage()).append("'").toString());
                return;
            }

            // Rechecked after every retry-worthy result, because setQuotaExceeded can change the
            // flag while this attempt runs.
            if (this.quotaExceeded && this.queue.isEmpty())
            {
                return;
            }

            if (System.currentTimeMillis() > deadline)
            {
                Exception e = new Exception("[BackupSetDispatcher.sendRequest] Maximum retry reached");
                this.backupSetEvent.fireLogErrorEvent(e.getMessage());
                // The exception propagates to dispatchRequests, which ends dispatching and fires
                // the interruption event.
                throw e;
            }

            this.timer.await(delayMs);

            // Double the wait between retries, up to five minutes
            if (delayMs != 300000L)
            {
                // Example waits: 5, 10, 20, 40, 80, 160 s; the next doubling gives 320, which is
                // clamped to 300, and the guard above then leaves it at 300.
                delayMs *= 2L;

                if (delayMs > 300000L)
                {
                    delayMs = 300000L;
                }
            }
        }
    }

    // Polls the server until it reports that the pending directory deletion has finished
    private final void waitForDeletion(AbstractRemoteRequest pending)
    {
        // Only server commands have the arguments needed for a status query; any other request
        // returns at once and is simply retried.
        if (!(pending instanceof AbstractServerCommand))
        {
            return;
        }
        else
        {
            AbstractServerCommand command = (AbstractServerCommand)pending;
            int notStartedCount = 0;
            long startTime = System.currentTimeMillis();
            // Only the first chunk entry is used, and only for its file name in the progress
            // message.
            FieldLengthParamList entry = (FieldLengthParamList)command.getChunkIterator().next();

            while (true)
            {
                // Gives up silently when the dispatcher is stopped or after six hours; the caller
                // then retries the original request.
                if (this.stopped || System.currentTimeMillis() - startTime > this.timeoutMs)
                {
                    return;
                }
                // After the first minute, a progress message is logged on every poll, roughly
                // every 5 s.
                if (System.currentTimeMillis() - startTime > 60000L)
                {
                    this.backupSetEvent.fireLogInfoEvent(new StringBuffer().append("Waiting for deleting directory ").append(entry.getFileName()).toString());
                }

                // A new status request is built on each poll from the pending command's four
                // arguments and config, with code 0.
                AbstractRemoteRequest statusRequest = new CdpDeleteStatusRequest(command.getFirstArg(), command.getSecondArg(), command.getThirdArg(), command.getFourthArg(), 0, command.getConfig());
                BufferedReader reader = null;

                try
                {
                    InputStream in = statusRequest.openStream();

                    try
                    {
                        reader = new BufferedReader(new InputStreamReader(in));
                        String reply = reader.readLine();

                        if ("<Reply><finished/></Reply>".equals(reply))
                        {
                            return;
                        }
                        else if ("<Reply><notYetStarted/></Reply>".equals(reply))
                        {
                            // Tolerates three notYetStarted replies in a row: the count goes 0, 1,
                            // 2, 3, and the fourth consecutive one returns. Any other reply resets
                            // the count.
                            if (notStartedCount > 2)
                            {
                                return;
                            }

                            ++notStartedCount;
                        }
                        else
                        {
                            notStartedCount = 0;
                        }
                    }
                    finally
                    {
                        in.close();
                        reader.close();
                    }
                }
                catch (Exception e)
                {
                    // Any failure while polling ends the wait without an event.
                    return;
                }

                this.timer.await(5000L);
            }
        }
    }

    /**
     * Returns the value just assigned.
     */
    static final boolean setQuotaExceeded(BackupSetDispatcher dispatcher, boolean quotaExceeded)
    {
        return dispatcher.quotaExceeded = quotaExceeded;
    }

    static final PauseGate getTimer(BackupSetDispatcher dispatcher)
    {
        return dispatcher.timer;
    }

    static final boolean setStopped(BackupSetDispatcher dispatcher, boolean stopped)
    {
        return dispatcher.stopped = stopped;
    }
}
