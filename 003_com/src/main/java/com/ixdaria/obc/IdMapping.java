/*
 * Static debug helpers that only act when the "debug" system property is "true", ignoring case.
 * debug and debugMethod print to standard output, filtered by the log IDs in debugFilters.
 * writeDebugLog lazily creates a rotating Debug.log writer in the working directory, runs it on
 * its own thread and hands it messages. closeDebugLog stops that writer.
 */
package com.ixdaria.obc;

import java.io.File;
import java.util.ArrayList;

/**
 * Provides functions for debugging the application.
 */
public class IdMapping
{
    /**
     * Read once at class load, but it is public, so callers can switch debugging on or off at run
     * time.
     */
    public static boolean debugEnabled = "true".equalsIgnoreCase(System.getProperty("debug"));
    /**
     * An empty list lets every log ID through. Otherwise only IDs equal to an entry are printed,
     * and each entry is cast to String.
     */
    public static ArrayList debugFilters = new ArrayList();
    /**
     * Shared by debug and debugMethod; each call overwrites it before testing it.
     */
    private static boolean filterMatched = false;
    private static RotatingLogWriter logger = null;

    public static final void debug(String szLogID, String szMessage)
    {
        if (debugEnabled)
        {
            if (debugFilters.size() == 0)
            {
                filterMatched = true;
            }
            else
            {
                filterMatched = matchesFilter(szLogID);
            }
            if (filterMatched)
            {
                System.out.println("Debug: [" + szLogID + "] " + szMessage);
            }
        }
    }

    public static final void debugMethod(String szLogID, String szFunction, String szMessage)
    {
        if (debugEnabled)
        {
            if (debugFilters.size() == 0)
            {
                filterMatched = true;
            }
            else
            {
                filterMatched = matchesFilter(szLogID);
            }
            if (filterMatched)
            {
                System.out.println("Debug: [" + szLogID + "] method [" + szFunction + "]" + szMessage);
            }
        }
    }

    public static final void writeDebugLog(String szMessage)
    {
        if (debugEnabled)
        {
            // initialize the logger first time
            if (logger == null)
            {
                // If creation fails, logger stays null and the message is dropped. The next call
                // tries again.
                try
                {
                    // create rotating log writer with a 256K size limit
                    String szRootDir = new File(".").getCanonicalPath();
                    logger = new RotatingLogWriter(new File(szRootDir, "Debug.log")
                                                         , (1024 * 256)
                                                         , 10
                                                         , (1000 * 5));

                    // start the logging thread
                    Thread logWriterThread = new Thread(logger, "[Thread][Logger]");
                    logWriterThread.start();
                }
                catch (Exception e)
                {
                    // ignore because cannot log
                }
            }

            if (logger != null)
            {
                logger.log(szMessage);
            }
        }
    }

    public static final void closeDebugLog()
    {
        if (logger != null)
        {
            // logger is not reset to null, so later writeDebugLog calls still reach the stopped
            // writer.
            logger.stop();
        }
    }

    private static final boolean matchesFilter(String szLogID)
    {
        // Exact, case-sensitive comparison. A null ID never matches, because equals(null) returns
        // false.
        for (int i = 0; i < debugFilters.size(); i++)
        {
            if (((String) debugFilters.get(i)).equals(szLogID))
            {
                return (true);
            }
        }
        return (false);
    }
}
