/*
 * Keeps the directory links read from ".dir" files and maps a path under a link source to the same
 * path under its target. Lookups scan the newest link first, and an empty string means no link
 * applies.
 */
package com.ixdaria.backup;

import java.io.File;
import java.util.ArrayList;

public class DirLinkMap
{
    /** entries */
    protected ArrayList entries = null;

    /**
     * Default contructor
     */
    public DirLinkMap()
    {
        entries = new ArrayList();
    }

    public void addLink(String linkSource, String linkTarget) 
    {
        // Only one trailing backslash is removed. An empty target throws
        // StringIndexOutOfBoundsException.
        if (linkTarget.substring(linkTarget.length() - 1).equals("\\")) 
        {
            linkTarget = linkTarget.substring(0, linkTarget.length() - 1);
        }

        DirLinkEntry dlEntry = new DirLinkEntry(this, linkSource, linkTarget);
        entries.add(dlEntry);
    }

    public String resolveLink(String path) 
    {
        if (this.entries.size() == 0) 
        {
            return "";
        }

        // Scanning from the end lets a later link win over an earlier one with the same source.
        for (int i = this.entries.size() - 1;; --i) 
        {
            if (i < 0)
            {
                break;
            }

            String linkSource = ((DirLinkEntry) this.entries.get(i)).linkSource;

            // A path equal to the source compares as 0 and is skipped, so only paths strictly
            // below the source can match.
            if ((path.compareTo(linkSource) <= 0) || (!path.startsWith(linkSource))) {
                continue;
            }
            // The character right after the prefix must be the separator, so "C:\\a\\mail" does
            // not match "C:\\a\\mailbox\\x". With source "C:\\a\\mail" and target "D:\\m", the
            // path "C:\\a\\mail\\x.nsf" gives "D:\\m\\x.nsf".
            if (path.substring(linkSource.length(), linkSource.length() + 1).equals(File.separator))
            {
                return new StringBuffer().append(((DirLinkEntry) this.entries.get(i)).linkTarget).append(path.substring(linkSource.length())).toString();
            }
        }
        return ""; 
    }
}
