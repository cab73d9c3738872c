package com.ixdaria.obc;

import java.io.File;
import java.util.Comparator;

/**
 * This comparator is used internally to order files by putting directories
 * before files, then by name ignoring case.
 */
class FileOrderComparator
    implements Comparator
{
    public final int compare(Object origO1, Object origO2)
    {
        File o1 = (File) origO1;
        File o2 = (File) origO2;

        // If isDirectory throws, the directory check is skipped and the two are ordered by name
        // alone.
        try
        {
            if (o1.isDirectory())
            {
                if (!o2.isDirectory())
                {
                    return -1;
                }
            }
            else if (o2.isDirectory())
            {
                return 1;
            }
        }
        catch (Throwable t)
        {
        }

        // Reached when both are directories, both are files, or the check failed.
        return o1.getName().compareToIgnoreCase(o2.getName());
    }
}
