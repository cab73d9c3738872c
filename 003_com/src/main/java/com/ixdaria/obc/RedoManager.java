/*
 * Replays redo log files and manages the file streams that replayed entries write to. redo skips
 * the first 16 bytes, then parses LogEntry records one by one, binds each to this manager and
 * calls transform, until parsing returns null or the file ends. Streams sit in one static cache
 * keyed by path and shared by all instances. openStreamOrReuse reuses them, and
 * closeStreamAndSetTime closes them and stamps the file's last-modified time. In debug mode a
 * rotating log writer thread records activity, and static counters collect timing figures.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.DebugLog;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class RedoManager
{
    /**
     * Static, so every instance and every redo run share the same open streams; an entry is
     * removed whenever its stream is closed.
     */
    private static LockMap streamCache = new DefaultBuffer();

    /**
     * Created only in debug mode; each new debug-mode instance stops and replaces the previous
     * writer for every caller of log.
     */
    public static RotatingLogWriter logger;

    /**
     * Static counters that add up over every redo run and are never reset here; they feed only the
     * debug summary at the end of redo.
     */
    private static long openTimeTotal = 0;

    private static long openCount = 0;

    private static long closeTimeTotal = 0;

    private static long closeCount = 0;

    private static long writeTimeTotal = 0;

    private static long writeCount = 0;

    private static long cacheHitCount = 0;

    private static long newStreamCount = 0;

    private static long redoWriteTimeTotal = 0;

    /**
     * Uses LFSDebug.txt in the working directory as the debug log.
     */
    public RedoManager()
    {
        this(new File("LFSDebug.txt"));
    }

    public RedoManager(File logFile)
    {
        // Outside debug mode the constructor does nothing, and log writes nothing.
        if (DebugAware.DEBUG)
        {
            if (logger != null)
            {
                logger.stop();
            }
            logger =
                new RotatingLogWriter(logFile, 5242880, 20, 10000);
            if (DebugAware.DEBUG)
            {
                DebugLog.println("[" + Thread.currentThread().getName() + "] " +
                    DateUtil.getTimestamp() + "[RedoManager] Starting logger with file " +
                    logFile.getAbsolutePath());
            }
            // The writer runs on its own thread, which a later constructor or close2 stops.
            new Thread(logger).start();
        }
    }

    /**
     * Returns the path unchanged; entries call it through their log file before touching disk, so
     * a subclass can redirect paths by overriding it.
     */
    public String translatePath(String path)
    {
        return path;
    }

    /**
     * Close all the cached streams whose path starts with the given prefix.
     */
    public final void closeStreamsWithPrefix(String path)
    {
        // Iterates over a copy of the entries, because closing removes each stream from the cache.
        // The test is a plain string prefix, so /data/a also closes /data/ab.
        Iterator jter = streamCache.copyEntries(true).iterator();
        while (true)
        {
            if ( !jter.hasNext())
            {
                break;
            }
            SortedEntry entry = (SortedEntry) jter.next();
            String key = (String) entry.getKey();

            if ( !key.startsWith(path))
            {
                continue;
            }
            // Each stream is closed with its own offset as the time to stamp.
            closeStreamAndSetTime(key, ((OffsetTarget) entry.getValue()).getOffset());
        }
    }

    public final OffsetTarget openStream(String sPath, byte byteStreamType)
    {
        // Reuse in append mode, so a cached type-0 output stream is kept rather than reopened.
        return openStreamOrReuse(sPath, byteStreamType, true);
    }

    /**
     * Stream types: 0 = output stream, 1 = random access file, 2 = output stream in append mode.
     */
    public final OffsetTarget openStreamOrReuse(String sPath, byte byteStreamType, boolean boolAppend)
    {
        try
        {
            // check if there are any available log cached streams
            OffsetTarget streamTarget =
                (OffsetTarget) streamCache.getAndTouch(sPath);

            // Reuse rules: type 2 takes any cached target for the path, type 0 reuses only a
            // cached output stream and only in append mode, and type 1 reuses only a cached
            // random-access target. Any other case closes the cached one first, so type 0 without
            // append always reopens and truncates the file.
            if (streamTarget != null)
            {
                if (byteStreamType == 2)
                {
                    if (DebugAware.DEBUG)
                    {
                        countCacheHit();

                    }

                    return streamTarget;
                }
                else if (boolAppend &&
                    streamTarget.isOutputStream() &&
                    byteStreamType == 0)
                {
                    if (DebugAware.DEBUG)
                    {
                        countCacheHit();

                    }
                    return streamTarget;
                }
                else if (streamTarget.isVdaStream() &&
                    byteStreamType == 1)
                {

                    if (DebugAware.DEBUG)
                    {
                        countCacheHit();

                    }
                    return streamTarget;
                }
                else
                {
                    // has conflict
                    closeStreamAndSetTime(sPath, 0L);
                }
            }

            int nStreams = streamCache.size();
            // The limit is checked before the new stream is added: with 1026 entries, two are
            // closed in the order copyEntries(false) yields, leaving 1024, and the new one brings
            // the count to 1025.
            if (nStreams > 1024)
            {
                if (DebugAware.DEBUG)
                {
                    log("Maximum opened stream reached.");
                }

                Iterator iter = streamCache.copyEntries(false).iterator();

                while (streamCache.size() > 1024 && iter.hasNext())
                {
                    SortedEntry entry = (SortedEntry)iter.next();
                    closeStreamAndSetTime((String)entry.getKey(),
                        ((OffsetTarget)entry.getValue()).getOffset());
                }
            }

            // the completed cached stream
            OffsetTarget rawCachedStream;

            if (byteStreamType == 0)
            {

                // Type 0 follows boolAppend; false truncates the file.
                FileOutputStream fos =
                    new FileOutputStream(sPath, boolAppend);

                // Writes are buffered in 32768 bytes, so data reaches the file only when the
                // stream is flushed or closed.
                BufferedOutputStream bos =
                    new BufferedOutputStream(fos, 32768);
                rawCachedStream = new OffsetTarget(bos);

            }
            else if (byteStreamType == 1)
            {
                RandomAccessStore bvda =
                    new RandomAccessStore(new File(sPath), "rw", false);
                rawCachedStream = new OffsetTarget(bvda);
            }
            else if (byteStreamType == 2)
            {
                // Type 2 always appends, whatever boolAppend says.
                FileOutputStream fos = new FileOutputStream(sPath, true);
                BufferedOutputStream bos =
                    new BufferedOutputStream(fos, 32768);
                rawCachedStream = new OffsetTarget(bos);
            }
            else
            {
                // Raised as BackupException and rethrown unchanged by the catch below.
                throw new BackupException("[LogFile.RedoManager.openCachedSystem] " +
                    "Unknown byStreamType=" + byteStreamType);
            }

            if (DebugAware.DEBUG)
            {
                countNewStream();
            }

            // Replaces any earlier entry for the path, which the conflict case above has already
            // closed.
            streamCache.put(sPath, rawCachedStream);

            return rawCachedStream;
        }
        catch (Throwable t)
        {
            // Rethrows checked exceptions such as IOException without declaring them, so callers
            // see the original exception type.
            throw sneakyThrow(t);
        }
    }

    public final void closeStream(String sPath)
    {
        // Time 0 means the file is stamped only when the cached target's offset is positive.
        closeStreamAndSetTime(sPath, 0);
    }

    public final void closeStreamAndSetTime(String sPath, long lng)
    {
        try
        {
            // Removing first makes an unknown or already closed path return quietly, and stops the
            // cache from handing out this stream again.
            OffsetTarget cachedStream =
                (OffsetTarget) streamCache.remove(sPath);
            if (cachedStream == null)
            {
                return;
            }

            Object target = cachedStream.getTarget();
            if (target instanceof RandomAccessStore)
            {
                RandomAccessStore bfis =
                    (RandomAccessStore) target;

                bfis.close();
                log("[LogFile.RedoManager.closeCachedStream] Closed RAF " +
                    sPath);
            }
            else if (target instanceof OutputStream)
            {
                OutputStream os = (OutputStream) target;
                // Closing a buffered stream flushes it, so the size logged afterwards includes the
                // buffered bytes.
                os.close();
                log("[LogFile.RedoManager.closeCachedStream] " +
                    "Closed outputstream to file " + sPath + ". Size = " +
                    (new File(sPath).length()));
            }

            File fileRedoneTarget = new File(sPath);

            if (fileRedoneTarget.exists() == false)
            {
                log("[LogFile.RedoManager.closeCachedStream] file " +
                    fileRedoneTarget.getAbsolutePath() +
                    "does not exist. Cannot update last modified time");

            }
            else
            {
                // The later of the given time and the stream's offset is used, the offset being
                // read as milliseconds since the epoch: lng 0 with offset 1500 stamps 1500, and
                // both at 0 leave the time alone.
                if (cachedStream.getOffset() > lng)
                {
                    lng = cachedStream.getOffset();
                }

                int r = 0;
                // setLastModified is tried up to 5 times, with a one-second sleep after each
                // failure.
                while (lng > 0 && r < 5)
                {
                    if (fileRedoneTarget.setLastModified(lng))
                    {
                        log("[LogFile.RedoManager.closeCachedStream]" +
                            " Changed last modified time of file " +
                            fileRedoneTarget.getAbsolutePath() + " to " +
                            DateUtil.format(new Date(cachedStream.getOffset()),
                                "yyyy-MM-dd hh:mm:ss"));
                        break;
                    }
                    else
                    {
                        log("[LogFile.RedoManager.closeCachedStream]" +
                            " failed to change last modified time of file " +
                            fileRedoneTarget.getAbsolutePath() + " to " +
                            DateUtil.format(new Date(cachedStream.getOffset()),
                                "yyyy-MM-dd hh:mm:ss") +
                            ", retried " + r + " times");

                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    r++;
                }
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Closes every cached stream, stamping each with its own offset; the finally block empties the
     * cache and, in debug mode, stops the logger even when a close throws.
     */
    public final synchronized void close2()
    {
        log("Closing RedoMgr...");

        try
        {

            for (Iterator iter = streamCache.entrySet().iterator(); ;)
            {
                if ( !iter.hasNext())
                {

                    break;
                }

                Map.Entry entry = (Map.Entry) iter.next();
                closeStreamAndSetTime((String) entry.getKey(),
                    ((OffsetTarget) entry.getValue()).getOffset());
            }
        }
        finally
        {
            streamCache.clear();
            if (DebugAware.DEBUG)
            {
                if (logger != null)
                {
                    logger.stop();
                }
            }
        }
    }

    public static final void log(String sMessage)
    {
        // Needs debug mode and an existing writer; each message gets a timestamp prefix.
        if (DebugAware.DEBUG)
        {
            if (logger != null)
            {
                logger.log(DateUtil.getTimestamp() + " " + sMessage);
            }
        }
    }

    public final void recordTiming(int type, long startTime)
    {
        // Adds the elapsed time to the total for its type: 0 open, 1 close, 2 write, 3 redo write.
        // Types 0 to 2 also count a call, type 3 does not, and other types are ignored. Example:
        // startTime 1000 read at 1250 adds 250 ms.
        long timeTaken = System.currentTimeMillis() - startTime;

        if (type == 0)
        {
            openTimeTotal += timeTaken;
            openCount++;
        }
        else if (type == 1)
        {
            closeTimeTotal += timeTaken;
            closeCount++;
        }
        else if (type == 2)
        {
            writeTimeTotal += timeTaken;
            writeCount++;
        }
        else if (type == 3)
        {
            redoWriteTimeTotal += timeTaken;
        }

    }

    public final void countCacheHit()
    {
        cacheHitCount++;
    }

    public final void countNewStream()
    {
        newStreamCount++;
    }

    public void logRedoEvent(String logEvent)
    {
    }

    public final void redo(File fileToRedo)
    {
        try
        {
            long startRedoTime = System.currentTimeMillis();

            if (DebugAware.DEBUG)
            {
                log(new StringBuffer()
                    .append("Start redo ")
                    .append(fileToRedo.getAbsolutePath())
                    .toString());
            }

            // Opened read-only and closed in the finally block however the replay ends.
            final RandomAccessStore argsFile =
                new RandomAccessStore(fileToRedo, "r", 15);

            // Describes the last parsed entry, so an error message can name where replay stopped.
            String lastLine = "";
            try
            {
                // Skip the file header
                argsFile.seek(16);

                while (true)
                {
                    final LogEntry bra =
                        LogEntry.parse(fileToRedo.getPath(), argsFile);
                    // parse returning null ends the replay normally.
                    if (bra == null)
                    {
                        break;
                    }

                    lastLine = translatePath("Path: " + bra.getName() + ", Type: " + bra.getClass().toString());
                    if (DebugAware.DEBUG)
                    {
                        final String name = translatePath(bra.getName());
                        final String type = bra.getClass().toString();
                        final String fileName = fileToRedo.getName();
                        final long position = argsFile.getFilePointer();
                        final StringBuffer buffer = new StringBuffer();
                        buffer
                            .append("[")
                            .append(fileName)
                            .append("]")//
                            .append("[0x")
                            .append(Long.toHexString(position))
                            .append("]")//
                            .append("[")
                            .append(type)
                            .append("]")//
                            .append(" Redoing '")
                            .append(name)
                            .append("' ...");
                        log(buffer.toString());
                    }
                    // Binding the entry to this manager first lets transform translate its path
                    // and write to the log.
                    bra.setLogFile(this);
                    bra.transform(null);
                }
            }
            catch (EOFException e)
            {
                // End of the log file reached, stop redoing
            }
            catch (BackupException e)
            {
                // BackupException and IOException are rethrown with the log path and last entry
                // added. EOFException is caught before them, so a log that ends while an entry is
                // being read stops replay without an error.
                throw sneakyThrow(new BackupException(new StringBuffer()
                    .append("Log file: ")
                    .append(fileToRedo.getAbsolutePath())
                    .append(", message: ")
                    .append(e.getMessage())
                    .append(". ")
                    .append(lastLine)
                    .toString()));
            }
            catch (IOException e)
            {
                IOException ioException = new IOException(new StringBuffer()
                    .append("Log file: ")
                    .append( fileToRedo.getAbsolutePath() )
                    .append(", message: ")
                    .append( e.getMessage() )
                    .append(". ")
                    .append( lastLine )
                    .toString() );
                if ( DebugAware.DEBUG )
                {
                    e.printStackTrace();
                }
                // The original stack trace is printed only in debug mode; the new exception
                // carries just the message.
                throw ioException;
            }
            finally
            {
                argsFile.close();
            }

            if (DebugAware.DEBUG)
            {
                log(new StringBuffer()
                    .append("End redo ")
                    .append(fileToRedo.getAbsolutePath())
                    .toString());
                long redoTimeTaken = System.currentTimeMillis() - startRedoTime;

                float avgOpenTime = 0;

                if (openCount > 0)
                {
                    avgOpenTime = (float) openTimeTotal / openCount;
                }

                float avgCloseTime = 0;

                if (closeTimeTotal > 0)
                {
                    avgCloseTime = (float) closeTimeTotal / closeCount;
                }

                float avgWriteTime = 0;

                if (writeCount > 0)
                {
                    avgWriteTime = (float) writeTimeTotal / writeCount;
                }

                float redoWritePercentage = 0;

                if (redoWriteTimeTotal > 0)
                {
                    // Example: 30 ms of writing against 120 ms of redo writing gives 25 percent.
                    redoWritePercentage =
                        writeTimeTotal * 100f / redoWriteTimeTotal;
                }

                log(new StringBuffer()
                    .append("Average time to create or open stream = ")
                    .append(avgOpenTime)
                    .append(" ms , close stream = ")
                    .append(avgCloseTime)
                    .append(" ms,")
                    .append(" write stream = ")
                    .append(avgWriteTime)
                    .append(" ms,")
                    .append(" redo write operation = ")
                    .append(redoWriteTimeTotal)
                    .append(" ms,")
                    .append(" write time to redo write time ratio = ")
                    .append(redoWritePercentage)
                    .append("%, ")
                    .append("number of existing stream in cache = ")
                    .append(cacheHitCount)
                    .append(", ")
                    .append("new stream = ")
                    .append(newStreamCount).toString());
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * The cast to T is erased, so any Throwable leaves unchanged while the compiler sees no
     * checked exception; the RuntimeException return type lets callers write throw sneakyThrow(t),
     * although the method never returns.
     */
    private static <T extends java.lang.Throwable> RuntimeException sneakyThrow(final Throwable x) throws T
    {
        throw (T)x;
    }
}
