/*
 * Sends queued block requests to the backup server one at a time. It reads the first line of each
 * reply to decide whether to go on, resend, wait or stop. Block requests wait in a BackupLimiter
 * queue. dispatchLoop drains that queue, and sendBlock handles each reply by firing events on the
 * shared BackupSetEvent, sometimes queuing an info message and handing a file back to the
 * generator. The stopped flag, set by quota and user-state replies, ends both loops. endInput
 * marks the end of input, and waitForDeletion polls the server while it reports a deletion in
 * progress.
 */
package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.encryptedio.BackupLimiter;
import com.ixdaria.backup.LocaleUtil;
import com.ixdaria.encryptedio.Reply;
import com.ixdaria.encryptedio.RetryingSender;
import com.ixdaria.encryptedio.ServerRequest;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.ProgressTracker;
import com.ixdaria.obc.core.bset.file.RequestGenerator;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class BackupSetDispatcher
    implements Runnable
{
    private final long timeoutMillis        = 21600000L; // this equals 6 hours
    
    /**
     * Registered on the event only while dispatchLoop runs. The finally block removes it even when
     * the loop ends by error or stop.
     */
    private DispatchListener listener;

    private LocaleUtil localeUtil;

    /**
     * Set true by quota and user-state replies. Once set, the dispatch loop and the send loop
     * return at their next check and leave queued requests unsent.
     */
    protected boolean stopped;

    /**
     * Set only by endInput. Until then the loop keeps waiting even when the queue is empty.
     */
    private boolean noMoreRequests;

    private BackupSetEvent event;

    /**
     * Shared by every timed wait in this class: 500 ms between queue checks, and 5 s before a
     * resend or a deletion poll. endInput signals the same gate.
     */
    private SignalGate signalGate;

    protected BackupLimiter limiter;

    /**
     * The block being sent. It is set to null once a poll finds the queue empty.
     */
    protected BlockRequest currentBlock;

    private int requestCount;

    private RequestGenerator generator;

    private ProgressTracker progress;

    /**
     * Client paths that have already had one checksum retry. It is kept for the dispatcher's
     * lifetime, so a second checksum error for the same path is only logged.
     */
    private HashMap reportedChecksums;

    public BackupSetDispatcher(BackupSetEvent pEvent, BackupLimiter pLimiter, RequestGenerator pGenerator)
    {
        listener = new DispatchListener(this);
        localeUtil = BackupContext.getLocaleUtil();
        stopped = false;
        noMoreRequests = false;
        event = null;
        signalGate = new SignalGate();

        currentBlock = null;
        requestCount = 1;
        reportedChecksums = new HashMap();
        
        event = pEvent;
        limiter = pLimiter;

        generator = pGenerator;
        progress = pGenerator.getStatistics();
    }

    public void run()
    {
        dispatchLoop();
    }

    /**
     * Synchronized on the dispatcher, so only one thread runs the loop at a time. The outer loop
     * runs until endInput has been called and the queue is empty. Each pass drains the queue
     * completely, then waits up to 500 ms. A Throwable from sendBlock, such as a server-stopped
     * reply, ends the loop and is reported as a log error and a system interruption, prefixed with
     * the thread name.
     */
    private synchronized void dispatchLoop()
    {
        event.addListener(listener);

        try
        {
            while (!noMoreRequests || !limiter.isEmpty())
            {
                if (stopped)
                    return;
                do
                {
                    // The generator is marked cancelled during each poll and send. The finally
                    // unmarks it even when the send throws or the loop returns.
                    generator.setCancelled(true);
                    try
                    {
                        currentBlock = (BlockRequest) limiter.poll();
                        if (currentBlock != null)
                        {
                            if (stopped)
                                return;
                            sendBlock(currentBlock);
                            // complete is reached only when sendBlock returns normally.
                            currentBlock.complete();
                        } else
                        {
                            // An empty poll ends this drain pass, and the outer loop then waits
                            // before checking again.
                            break;
                        }
                    } finally
                    {
                        generator.setCancelled(false);
                    }
                } while (true);
                signalGate.awaitSignal(500L);
            }
        } catch (Throwable ex)
        {
            ex.printStackTrace();
            String eMsg = (new StringBuilder()).append(Thread.currentThread().getName()).append(" ").append(ex.getMessage()).toString();
            event.fireLogErrorEvent(eMsg);
            event.fireInterruptedBySystemEvent(eMsg);
        } finally
        {
            event.removeListener(listener);
        }
    }

    /**
     * Sends one request and acts on the first line of the reply. It loops to resend on RETRY, on a
     * deletion in progress and on an unrecognised reply. A null inner request is acknowledged and
     * skipped. The loop repeats only through continue, and only while not stopped or while the
     * queue still has work. Every other outcome breaks out, returns or throws.
     */
    protected void sendBlock(BlockRequest pRequest) throws Throwable
    {
        ServerRequest request = pRequest.getRequest();
        if (request == null)
        {
            pRequest.acknowledge();
            return;
        }
        // Fixed 5-second delay before a resend after a RETRY reply; it is never increased between
        // tries.
        long retryAfterMillis = 5000L;        
        do
        {
            if (stopped)
                return;
            BufferedReader inStream = null;
            try
            {
                UploadStats stats = UploadStats.getInstance();
                long startTime = System.currentTimeMillis();
                // A null reply stream ends the send without acknowledging the block.
                InputStream replyStream = (new RetryingSender(request)).openStream();
                if (replyStream == null)
                {
                    return;
                }
                long endTime = System.currentTimeMillis();
                // Timing covers sending up to the moment the reply stream is open. It is recorded
                // on every attempt, resends included.
                stats.record(request.size(), startTime, endTime);
                try
                {
                    inStream = new BufferedReader(new InputStreamReader(replyStream));
                    String line = inStream.readLine();
                    // The block is acknowledged as soon as the first line is read, before its
                    // meaning is checked. Each resend acknowledges it again.
                    pRequest.acknowledge();
                    if ("<Reply><OK/></Reply>".equals(line))
                    {
                        break;
                    }
                    // Each of the three quota replies stops the dispatcher. It fires an
                    // interrupted-by-quota event with the localised message and a quota-exceeded
                    // event carrying the raw reply.
                    if ("<Reply><QUOTA_EXCEEDED/></Reply>".equals(line))
                    {
                        stopped = true;
                        String s = localeUtil.getMessage("BS_QUOTA_EXCEEDED");
                        event.fireInterruptedByQuotaEvent(s);
                        event.fireQuotaExceededEvent("<Reply><QUOTA_EXCEEDED/></Reply>");
                        break;
                    }
                    if ("<Reply><GROUP_QUOTA_EXCEEDED/></Reply>".equals(line))
                    {
                        stopped = true;
                        String s = localeUtil.getMessage("BS_GROUP_QUOTA_EXCEEDED");
                        event.fireInterruptedByQuotaEvent(s);
                        event.fireQuotaExceededEvent("<Reply><GROUP_QUOTA_EXCEEDED/></Reply>");
                        break;                            
                    }
                    if ("<Reply><GROUP_TOTAL_QUOTA_EXCEEDED/></Reply>".equals(line))
                    {
                        stopped = true;
                        String s = localeUtil.getMessage("GROUP_TOTAL_QUOTA_EXCEEDED");
                        event.fireInterruptedByQuotaEvent(s);
                        event.fireQuotaExceededEvent("<Reply><GROUP_TOTAL_QUOTA_EXCEEDED/></Reply>");
                        break;
                    }
                    if ("<Reply><RETRY/></Reply>".equals(line))
                    {
                        String s = localeUtil.getMessage("BS_RETRY_SENDING_BLOCK", new Long(retryAfterMillis / 1000L));
                        event.fireLogInfoEvent(s);
                        signalGate.awaitSignal(retryAfterMillis);
                        continue;
                    }
                    if ("<ROOT><USER ERROR=\"SERVER_STOPPED\"/></ROOT>".equals(line))
                    {
                        String s = localeUtil.getMessage("SERVER_STOPPED");
                        // This is a Throwable, not an Exception, so the catch below misses it. It
                        // leaves sendBlock and ends dispatchLoop through that method's Throwable
                        // handler.
                        throw new Throwable(s);
                    }
                    if ("<Reply><deleting/></Reply>".equals(line))
                    {
                        // Waits for the server to finish; the continue then resends the same
                        // request.
                        waitForDeletion(request);
                        continue;
                    }
                    if ("<ROOT><USER ERROR=\"USER_NOT_EXIST\"/></ROOT>".equals(line))
                    {
                        stopped = true;
                        event.fireStopByDeleteUserEvent("");
                        break;
                    }
                    if ("<ROOT><USER ERROR=\"USER_LOCKED\"/></ROOT>".equals(line))
                    {
                        stopped = true;
                        event.fireStopByLockUserEvent("");
                        break;
                    }
          
                    // Unlike the exact-match checks above, this one tests the error reason parsed
                    // out of the line.
                    if (line != null && Reply.parseErrorReason(line).startsWith("<ROOT><USER ERROR=\"USER_SUSPENDED\"/></ROOT>"))
                    {
                        stopped = true;
                        event.fireLogErrorEvent(Reply.parseErrorReason(line));
                        event.fireStopByUserSuspendedEvent("");
                        break;
                    }
                    // A missing line, or one that neither starts with <Reply> nor contains <ROOT>,
                    // is treated as garbled. The rest of the reply goes to standard error and the
                    // block is sent again.
                    if (line == null || (!line.startsWith("<Reply>") && line.indexOf("<ROOT>") <= -1))
                    {
                        // Unexpected reply: dump it and send the block again
                        do
                            System.err.println(line);
                        while ((line = inStream.readLine()) != null);
                        continue;
                    }
                    // From here on the line is an error reply. An empty reason logs the raw line,
                    // and a reason without a checksum path is logged as it is.
                    String s = Reply.parseErrorReason(line);
                    if ("".equals(s))
                    {
                        event.fireLogErrorEvent(line);
                        break;
                    }
                    String checksumPath = parseChecksumPath(s);
                    if ("".equals(checksumPath))
                    {
                        event.fireLogErrorEvent(s);
                        break;
                    }
                    String warning = localeUtil.getMessage("RETRY_CHECKSUM_INCORRECT_UPLOAD");
                    String warningMessage = localeUtil.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", warning, checksumPath);
                    // A checksum error on a file in this request gets at most one retry per path.
                    // A new-file upload is handed back as an updated file, and an updated-file
                    // upload as a new file. Each retry also fires a log event with code -1 and
                    // queues an info message. A later checksum error on the same path is only
                    // logged.
                    BackupFile file = pRequest.findFile(checksumPath);
                    if (file != null)
                    {
                        if (request instanceof NewFile)
                        {
                            if (reportedChecksums.containsKey(checksumPath))
                            {
                                event.fireLogErrorEvent(s);
                            } else
                            {
                                reportedChecksums.put(checksumPath, "");
                                LogBackupEvent logEvent = new LogBackupEvent();
                                logEvent.message = warning;
                                logEvent.path = checksumPath;
                                logEvent.code = -1;
                                event.fireLogBackupEvent(logEvent);
                                BlockRequest requestLog = new BlockRequest("MESSAGE_TYPE", event);
                                MessageWrapper message = new MessageWrapper(new MessageInfo("info", warningMessage, "new", true), null, null);
                                requestLog.addMessage(message);
                                limiter.put(requestLog);
                                generator.processUpdatedFile(file);
                            }
                            break;
                        }
                        if (request instanceof UpdatedFile)
                        {
                            if (reportedChecksums.containsKey(checksumPath))
                            {
                                event.fireLogErrorEvent(s);
                            } else
                            {
                                reportedChecksums.put(checksumPath, "");
                                LogBackupEvent logEvent = new LogBackupEvent();
                                logEvent.message = warning;
                                logEvent.path = checksumPath;
                                logEvent.code = -1;
                                event.fireLogBackupEvent(logEvent);
                                BlockRequest requestLog = new BlockRequest("MESSAGE_TYPE", event);
                                MessageWrapper message = new MessageWrapper(new MessageInfo("info", warningMessage, "upd", true), null, null);
                                requestLog.addMessage(message);
                                limiter.put(requestLog);
                                generator.processNewFile(file);
                            }
                            break;
                        }
                        // A matching file in any other request type ends the send without logging.
                        break;
                    }
                    // Reached when the path names no file in this request.
                    event.fireLogErrorEvent(s);
                } finally
                {
                    replyStream.close();
                    if (inStream != null)
                    {
                        inStream.close();
                    }
                }
                break;
            }
            catch (Exception ex)
            {
                event.fireLogErrorEvent("[BackupSetDispatcher.sendRequest][UnknownException] Skip uploading current block. Error='" + ex.getMessage() + "'");
                break;
            }
        } while (!stopped || !limiter.isEmpty());
    }

    /**
     * Polls with a delete-status request every 5 seconds. It stops on a finished reply, on a
     * failed request, when stopped, or once timeoutMillis has passed. Requests other than
     * BackupBlock return at once. The block must hold at least one file block, whose path goes
     * into the waiting message.
     */
    private void waitForDeletion(ServerRequest pRequest)
    {
        if (pRequest instanceof BackupBlock)
        {
            BackupBlock block = (BackupBlock) pRequest;
            // Counts notYetStarted replies in a row. It reaches 3 after the third, the fourth
            // finds 3 > 2 and ends the wait, and any other reply except finished resets it to 0.
            int retry = 0;
            long waitStartTime = System.currentTimeMillis();
            FileBlock fileBlock = (FileBlock) block.getIterator().next();

            do {
                if (stopped || System.currentTimeMillis() - waitStartTime > timeoutMillis) {
                    break;
                }
                // After the first minute, each poll logs a waiting message.
                if (System.currentTimeMillis() - waitStartTime > 60000L) {
                    event.fireLogInfoEvent("Waiting for deleting directory " + fileBlock.getPath());
                }

                // A fresh request with sequence 0 is built for each poll from the block's stored
                // login, password, set, job and context.
                ServerRequest checkRequest = new DeleteRequest(block.getLoginName(),
                        block.getPassword(),
                        block.getBackupSet(),
                        block.getBackupJob(),
                        0,
                        block.getBackupContext());

                try {
                    InputStream replyStream = checkRequest.send();
                    try {
                        BufferedReader inStream = new BufferedReader(new InputStreamReader(replyStream));
                        try {
                            String line = inStream.readLine();
                            if ("<Reply><finished/></Reply>".equals(line)) {
                                break;
                            } else if ("<Reply><notYetStarted/></Reply>".equals(line)) {
                                if (retry > 2) {
                                    break;
                                }
                                retry++;
                            } else {
                                retry = 0;
                            }
                        } finally {
                            inStream.close();
                        }
                    } finally {
                        replyStream.close();
                    }
                } catch (Exception e) {
                    break;
                }

                signalGate.awaitSignal(5000L);
            } while (true);
        }
    }

    /**
     * Returns the client path from a checksum error message. It returns "" when the message lacks
     * "Checksum incorrect" or either marker, and the markers pass through StringUtil.escape before
     * the search. Example: if the escaped start marker ends at index 40 and the escaped end marker
     * starts at 52, the 12 characters between them are returned. If the end marker starts at or
     * before index 40, the result is "".
     */
    public static String parseChecksumPath(String message)
    {
        if (message.indexOf("Checksum incorrect") != -1)
        {
            String s1 = StringUtil.escape("sClientPath='");
            String s2 = StringUtil.escape("' sServerPath='");
            int start = message.indexOf(s1);
            int index = start + s1.length();
            int index1 = message.indexOf(s2);
            if (start != -1 && index1 != -1 && index < index1)
            {
                return message.substring(index, index1);
            } else
            {
                return "";
            }
        } else
        {
            return "";
        }
    }

    /**
     * No more requests come: the dispatch loop ends once the queue is empty.
     */
    void endInput()
    {
        noMoreRequests = true;
        // Signals the gate that dispatchLoop waits on between queue checks, so the loop can see
        // the flag before its 500 ms wait runs out.
        signalGate.signal();
    }
}
