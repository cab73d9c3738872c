/*
 * Static debug printing, switched on by the system property "debug". An empty debugTags list
 * prints every tag; otherwise only exactly matching tags are printed.
 */
package com.ixdaria.obc;

import java.util.ArrayList;

public class Logger
{
    public static boolean debug = "true".equalsIgnoreCase(System.getProperty("debug"));
    public static ArrayList debugTags = new ArrayList();
    /**
     * Shared static field that each call to debug overwrites, so concurrent callers can see one
     * another's result.
     */
    private static boolean debugMatched = false;
    private static BaseTask logTask = null;

    public final static void debug(String tag, String log)
    {
        if(debug)
        {
            if(debugTags.size() == 0)
            {
                debugMatched = true;
            } else
            {
                // Tags are compared with equals, so the match is exact and case-sensitive.
                debugMatched = isTagEnabled(tag);
            }
            if(debugMatched) System.out.println(new StringBuffer().append("Debug: [").append(tag).append("] ").append(log).toString());
        }
    }

    private static final boolean isTagEnabled(String tag)
    {
        for(int i = 0; i < debugTags.size(); i++)
        {
            if(((String)debugTags.get(i)).equals(tag)) return true;
        }
        return false;
    }

}
