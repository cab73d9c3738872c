/*
 * Replays logged file operations and keeps the files they touch open between operations. redo()
 * parses entries from a log file, gives each entry this manager as its writer and then calls
 * transform on it. The static cache of open streams, keyed by path, is filled and drained by
 * saveCachedStream, acquireCachedStream, closeCachedStream and removeCachedStream. A holder's
 * reusable flag is set while a stream is saved or acquired and cleared by closeCachedStream, and
 * only holders with the flag cleared are evicted once more than 1024 are cached. Whenever a cached
 * stream is closed, its file's last-modified time is set back to the timestamp recorded in its
 * holder, and debug logging and timing statistics are static and shared by all instances.
 */
package com.ixdaria.backup;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RedoManager
{
    /**
     * Static, so every RedoManager shares one map from file path to ObjectHolder; close2 on any
     * instance closes and clears it for all of them.
     */
    private static AbstractLinkedMap cache = new LruStreamCache();

    /**
     * Static, and reassigned by each constructor when debugging is on. log() uses whichever writer
     * was set last, and each such construction shuts down the earlier writer and starts a new one.
     */
    public static AsyncLogWriter logWriter;

    /**
     * Timing totals in milliseconds and counters fed by recordTiming, countExistingStream and
     * countNewStream; static, so they add up across all instances, are never reset in this class,
     * and are reported by redo only when debugging is on.
     */
    private static long openTimeTotal = 0;
    private static long openCount = 0;
    private static long closeTimeTotal = 0;
    private static long closeCount = 0;
    private static long writeTimeTotal = 0;
    private static long writeCount = 0;
    private static long existingStreamCount = 0;
    private static long newStreamCount = 0;
    private static long redoWriteTimeTotal = 0;

    /**
     * Operation codes that callers pass to recordTiming; they are compared with ==, so a code
     * matching none of them records nothing.
     */
    public int openOperation = 0;
    public int closeOperation = 1;
    public int writeOperation = 2;
    public int redoWriteOperation = 3;

    public RedoManager()
    {
        // Debug output goes to LFSDebug.txt, resolved against the process's working directory.
        this(new File("LFSDebug.txt"));
    }

    public RedoManager(File logFile)
    {
        if (LfsDebugConfig.lfsDebug)
        {
            if (logWriter != null) {
                logWriter.shutdown();
            }
            logWriter = new AsyncLogWriter(logFile, 5*1024*1024, 20, 10000);

            if (LfsDebugConfig.lfsDebug)
            {
                System.out.println("[" + Thread.currentThread().getName() + "] " + DateUtil.now() + "[RedoManager] Starting logger with file " + logFile.getAbsolutePath());
            }

            // The writer is started on a new thread of its own, and no reference to that thread is
            // kept here.
            new Thread(logWriter).start();

        }
    }

    /**
     * Format a log message
     */
    public String formatLogMessage(String message) {
        // Returns the message unchanged; it is public and non-final, so a subclass can override it
        // to change how redo describes each entry in log lines and exception messages.
        return message;
    }

    /**
     * Add a blockRandomAccessFile to cache
     * @param path String stream's path
     * @param streamContainer ObjectHolder object holding the stream (an Outputstream or BlockRandomAccessFile)
     */
    public final void saveCachedStream(String path, ObjectHolder streamContainer)
    {
        // Marking the holder reusable keeps closeCachedStream's eviction pass from choosing it
        // until the stream is closed again.
        streamContainer.setReusable(true);

        log(DateUtil.now() + " [saveCachedStream] before saving stream " + path + ", size of cache = " + cache.size());
        cache.put(path, streamContainer);
        log(DateUtil.now() + " [saveCachedStream] saved stream " + path + ", size of cache = " + cache.size());
    }

    /**
     * Remove a stream from cache
     * @param path String stream path.
     */
    public final void removeCachedStream(String path)
    {
        try
        {
            // A path that is not cached makes this method a no-op.
            ObjectHolder streamContainer = (ObjectHolder) cache.get(path);
            if(streamContainer == null) {
                return;
            }

            // Only BlockRandomAccessFile and OutputStream payloads are closed; a payload of any
            // other type is not closed, but its entry is still removed below.
            Object payload = streamContainer.getPayload();

            // close stream
            if(payload instanceof BlockRandomAccessFile)
            {
                ((BlockRandomAccessFile) payload).close();
                log(DateUtil.now() + " [removeCachedStream] Closed RAF " + path);
            }
            else if(payload instanceof OutputStream)
            {
                ((OutputStream)payload).close();
                File f = new File(path);
                log(DateUtil.now() + " [removeCachedStream] Closed outputstream to file " + path + ". Size = " + f.length());
            }

            // The file's last-modified time is set to the timestamp stored in the holder (for
            // example by closeCachedStream), so writes made through the cached stream do not leave
            // the file with the time of the write.
            File streamFile = new File(path);
            if (streamFile.exists()) {

                // update file's last modified time.
                int retry = 0;
                boolean success = false;
                // Up to five attempts, sleeping one second after each failure including the last,
                // so a file that never accepts the time blocks this call for about five seconds.
                while ( !success && (retry < 5) )
                {
                    success = streamFile.setLastModified( streamContainer.getTimestamp() );
                    if ( !success )
                    {
                        log(DateUtil.now() + " [removeCachedStream] failed to change last modified time of file " +
                                streamFile.getAbsolutePath() + " to " + DateUtil.formatDate(new Date(streamContainer.getTimestamp()), "yyyy-MM-dd hh:mm:ss") + ", retried " + retry + " times");
                        try {
                            Thread.sleep(1000);
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        log("[removeCachedStream] Changed last modified time of file " + streamFile.getAbsolutePath() + " to " + DateUtil.formatDate(new Date(streamContainer.getTimestamp()), "yyyy-MM-dd hh:mm:ss"));
                    }
                    retry++;
                }
            } else {
                log(DateUtil.now() + "file " + streamFile.getAbsolutePath() + "does not exist. Cannot update last modified time");
            }

            // Reached only if closing succeeded; if close throws, the entry stays cached and the
            // throwable propagates unchanged through sneakyThrow.
            cache.remove(path);
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }


    /**
     * Closes and uncaches every stream whose path begins with prefix, going through
     * removeCachedStream so each file also gets its recorded last-modified time back.
     */
    public final void removeStreamsWithPrefix(String prefix)
    {
        List entries = cache.getEntriesNewerThan(0);

        // Indices run downward over the list captured above, starting from the cache size taken
        // before any removal.
        for (int i = cache.size() - 1; i >= 0; i--)
        {
            SortableEntry entry = (SortableEntry) entries.get(i);
            String path = (String) entry.getKey();

            if( path.startsWith(prefix) )
            {
                removeCachedStream(path);
            }
        }
    }

    /**
     * get stream from cache without increment reference
     * @param filePath String stream's path
     * @return ObjectHolder object
     */
    public final ObjectHolder getCachedStream(String filePath)
    {
        // Unlike acquireCachedStream, this leaves the holder's reusable flag as it is; it returns
        // null when the path is not cached.
        return (ObjectHolder) cache.get(filePath);
    }

    /**
     * Acquire a stream from cache and mark it reusable
     * @param filePath String stream's path
     * @return ObjectHolder object
     */
    public final ObjectHolder acquireCachedStream(String filePath)
    {
        ObjectHolder streamContainer = (ObjectHolder) cache.get(filePath);

        if(streamContainer == null) {
            return null;
        }

        // Marks the holder as in use again, so a stream released earlier by closeCachedStream is
        // shielded from eviction until its next close.
        streamContainer.setReusable(true);
        return streamContainer;
    }

    /**
     * Release a blockRandomAccessFile
     * @param filePath String stream's path
     * @param timestamp long is stream's timestamp
     */
    public final void closeCachedStream(String filePath, long timestamp)
    {
        ObjectHolder streamContainer = (ObjectHolder) cache.get(filePath);

        // With no cached stream there is nothing to release; only the file's last-modified time is
        // set, and a file that does not exist is skipped without a log line.
        if(streamContainer == null)
        {
            File streamFile = new File(filePath);
            if (streamFile.exists()) {

                // update file's last modified time.
                int retry = 0;
                boolean success = false;
                // Same retry policy as removeCachedStream: at most five attempts, one second
                // apart.
                while ( !success && (retry < 5) )
                {
                    success = streamFile.setLastModified(timestamp);
                    if ( !success )
                    {
                        log(DateUtil.now() + " [removeCachedStream] failed to change last modified time of file " +
                                streamFile.getAbsolutePath() + " to " + DateUtil.formatDefaultDate(new Date(timestamp)) + ", retried " + retry + " times");
                        try {
                            Thread.sleep(1000);
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }
                    } 
                    else
                    {
                        log("[closeCachedStream] Changed last modified time of non-cached file " + streamFile.getAbsolutePath() + " to " + DateUtil.formatDate(new Date(timestamp), "yyyy-MM-dd hh:mm:ss"));
                    }
                    retry++;
                }
            }

            return;
        }

        // The stream stays open and cached; clearing reusable makes it a candidate for eviction,
        // and the timestamp is written to the file only when the stream is later closed by
        // removeCachedStream or close2.
        streamContainer.setReusable(false);
        streamContainer.setTimestamp(timestamp);

        log("[closeCachedStream] Changed last modified time of file " + filePath + " to " + DateUtil.formatDate(new Date(timestamp), "yyyy-MM-dd hh:mm:ss"));


        // Eviction runs only above 1024 entries and removes at most one entry per call, so the
        // cache stays above the limit while every holder is in use. Example: with 1025 entries,
        // the scan starts at index 1024 and removes the first holder it finds with reusable false,
        // leaving 1024.
        final int MAX_OPENED_STREAM = 1024;
        if( cache.size() > MAX_OPENED_STREAM )
        {
            if (LfsDebugConfig.lfsDebug) {
                log("Maximum opened stream reached.");
            }

            List entries = cache.getEntriesNewerThan(0);

            for (int i = cache.size() - 1; i >= 0; i--)
            {
                SortableEntry entry = (SortableEntry) entries.get(i);
                ObjectHolder aStream = (ObjectHolder)entry.getValue();

                if(!aStream.isReusable()) {
                    if (LfsDebugConfig.lfsDebug) {
                        String logMsg = "[LogFile] Removing '" + entry.getKey() + "' (Index=" + i + ") from RedoManager.LRUCache ...";
                        System.out.println(logMsg);
                    }

                    removeCachedStream((String) entry.getKey());
                    break;
                }
            }
        }
    }

    /**
     * Synchronized on this instance, but it works on the static cache shared by every instance.
     */
    public final synchronized void close2()
    {
        log("Closing RedoMgr...");
        try
        {

            for (Iterator it = cache.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry entry = (Map.Entry) it.next();
                String filePath = (String) entry.getKey();
                ObjectHolder streamContainer = (ObjectHolder)entry.getValue();

                // A failure on one entry is printed and the loop moves on, so one bad stream does
                // not keep the rest from being closed.
                try
                {
                    if( streamContainer.isBlockRandomAccessFile() )
                    {
                        BlockRandomAccessFile raf = (BlockRandomAccessFile) streamContainer.getPayload();
                        raf.close();
                        log("Closed RAF " + filePath + ", size = " + raf.length());
                    }
                    else if(streamContainer.isOutputStream())
                    {
                        OutputStream os = (OutputStream)streamContainer.getPayload();
                        os.close();
                    }

                    File streamFile = new File(filePath);
                    if (streamFile.exists())
                    {
                        // update file's last modified time to previous values
                        int retry = 0;
                        boolean success = false;
                        while ( !success && (retry < 5) )
                        {
                             success = streamFile.setLastModified( streamContainer.getTimestamp() );
                             if ( !success )
                             {
                                 log(DateUtil.now() + " [redoMgr.close] failed to change last modified time of file " +
                                         streamFile.getAbsolutePath() + " to " + DateUtil.formatDate(new Date(streamContainer.getTimestamp()), "yyyy-MM-dd hh:mm:ss") + ", retried " + retry + " times");
                                 try {
                                     Thread.sleep(1000);
                                 }
                                 catch(Exception e) {
                                     e.printStackTrace();
                                 }
                             } else {
                                 log("[redoMgr.close] changed last modified time of file " + streamFile.getAbsolutePath() + " to " + DateUtil.formatDate(new Date(streamContainer.getTimestamp()), "yyyy-MM-dd hh:mm:ss"));
                             }
                             retry++;
                        }
                    }
                    else
                    {
                        log(DateUtil.now() + "file " + streamFile.getAbsolutePath() + "does not exist. Cannot update last modified time");
                    }
                }
                catch (Throwable e)
                {
                    System.out.println(DateUtil.now() + " When closing redoManager, failed to close cached stream " + filePath);
                    e.printStackTrace();
                }
            }

        }
        finally
        {
            // Runs even if iteration itself throws, so the cache is always emptied; the static log
            // writer is shut down too, which affects log() for every instance.
            cache.clear();
            if (LfsDebugConfig.lfsDebug) {
                if (logWriter != null) {
                    logWriter.shutdown();
                }
            }
        }
    }

    /**
     * Static: does nothing unless debugging is on and a writer has been constructed; each line is
     * prefixed with the formatted date and the epoch milliseconds.
     */
    public static final void log(String msg)
    {
        if(LfsDebugConfig.lfsDebug)
        {
            if (logWriter != null) {
                logWriter.write(DateUtil.now() + " " + System.currentTimeMillis() + " " + msg);
            }
        }
    }

    /**
     * timeSinceBeforeCall is the System.currentTimeMillis() value taken before the timed
     * operation; for example, a start of 1000 recorded at 1250 adds 250 ms. The redo-write code
     * adds to its total but increments no counter.
     */
    public final void recordTiming(int operation, long timeSinceBeforeCall ) {
        long elapsedTime = System.currentTimeMillis() - timeSinceBeforeCall;
        if( operation == openOperation ) {
            openTimeTotal += elapsedTime;
            openCount++;
        } else if ( operation == closeOperation ) {
            closeTimeTotal += elapsedTime;
            closeCount++;
        } else if ( operation == writeOperation ) {
            writeTimeTotal += elapsedTime;
            writeCount++;
        } else if ( operation == redoWriteOperation ) {
            redoWriteTimeTotal += elapsedTime;
        }
    }

    public final void countExistingStream() {
        existingStreamCount++;
    }

    public final void countNewStream() {
        newStreamCount++;
    }


    /**
     * re do all operations in a log file
     * @param file File Log file
     * @throws IndexWriteException
     */
    public final void redo(File file)
    {
        try
        {

            // Start time used for the total redo time computed after the loop.
            long before = System.currentTimeMillis();
            if( LfsDebugConfig.lfsDebug ) {
                System.out.println( DateUtil.now() +"Redoing " + file);
                log("Start redo " + file.getAbsolutePath());
            }
            BlockRandomAccessFile input = new BlockRandomAccessFile(file, "r", 15);
            String msg = "";
            try
            {
                // Entry parsing begins at byte offset 16 of the log file.
                input.seek(16);
                LogEntry entry;
                // Parsing stops when parse returns null or the file ends with EOFException; both
                // count as normal completion.
                while ((entry = LogEntry.parse(file.getPath(), input)) != null)
                {
                    // msg keeps a description of the entry being replayed, so an exception thrown
                    // later in this method can name it.
                    msg = formatLogMessage("Path: " + entry.getPath() + ", Type: " + entry.getClass().toString());
                    if( LfsDebugConfig.lfsDebug )
                    {
                        String profileInfo = formatLogMessage(entry.getPath());
                        String logType = entry.getClass().toString();
                        String logName = file.getName();
                        long filePointer = input.getFilePointer();

                        String logMsg = "[" + logName + "]" + "[0x" + Long.toHexString(filePointer)+"]["+logType+"]" + " Redoing \'" + profileInfo + "\' ...";
                        log(logMsg);
                    }

                    // Each entry is given this manager as its writer before transform(null) is
                    // called on it.
                    entry.setWriter(this);
                    entry.transform(null);
                }
            }
            catch (EOFException ee)
            {
            }
            catch (IndexWriteException iw)
            {
                // Exceptions are rethrown as new exceptions with the log file path and the last
                // entry description in the message; the original exception is not attached as a
                // cause.
                throw new IndexWriteException("Log file: " + file.getAbsolutePath() + ", message: " + iw.getMessage() + ". " + msg);
            }
            catch (IOException ex)
            {
                IOException ex1 = new IOException("Log file: " + file.getAbsolutePath() + ", message: "+ex.getMessage() + ". " + msg);
                if(LfsDebugConfig.lfsDebug) {
                    ex.printStackTrace();
                }

                throw ex1;
            }
            finally
            {
                // The input file is closed on every path out of the loop, including the rethrows
                // above.
                input.close();
            }

            if( LfsDebugConfig.lfsDebug )
            {
                log("End redo " + file.getAbsolutePath());
                long redoTime = System.currentTimeMillis() - before;

                float openAverage = 0;
                if( openCount > 0 ) {
                    // Averages divide a millisecond total by its operation count; for example, 900
                    // ms over 3 opens gives 300.0.
                    openAverage = (float) openTimeTotal/openCount;
                }

                float closeAverage = 0;
                if( closeTimeTotal > 0 ) {
                    closeAverage = (float) closeTimeTotal/closeCount;
                }

                float writeAverage = 0;
                if( writeCount > 0 ) {
                    writeAverage = (float) writeTimeTotal/writeCount;
                }

                float ratioWriteTimeToRedoWriteTime = 0;
                if( redoWriteTimeTotal > 0 ) {
                    // Example: 300 ms of write time against 1200 ms of redo-write time gives
                    // 25.0%.
                    ratioWriteTimeToRedoWriteTime = writeTimeTotal*100.0F/redoWriteTimeTotal;
                }

                log("Average time to create or open stream = " + openAverage +
                    " ms , close stream = " + closeAverage +
                    " ms, write stream = " + writeAverage +
                    " ms, redo write operation = " + redoWriteTimeTotal +
                    " ms, write time to redo write time ratio = " + ratioWriteTimeToRedoWriteTime +
                    "%, number of existing stream in cache = " + existingStreamCount +
                    ", new stream = " + newStreamCount);

            }
        }
        catch (Throwable t)
        {
            // Checked exceptions such as IOException leave through sneakyThrow, so redo needs no
            // throws clause.
            throw sneakyThrow(t);
        }
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased at runtime, so the original throwable is thrown as it is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

}
