/*
 * Orders File objects so that anything that is not a regular file comes before regular files.
 * Entries of the same kind are ordered by name with case-sensitive String comparison.
 */
package com.ixdaria.backup;

import java.io.File;
import java.util.Comparator;

class DirectoryFirstComparator
    implements Comparator
{

    DirectoryFirstComparator()
    {
    }

    public final int compare(Object o1, Object o2)
    {
        // These casts sit outside the try, so a non-File argument throws ClassCastException.
        File file1 = (File)o1;
        File file2 = (File)o2;
        try
        {
            if(file1.isFile())
            {
                if(!file2.isFile())
                    return 1;
            } else
            if(file2.isFile())
                return -1;
        }
        catch(Throwable throwable)
        {
            // fall back to ordering by name
        }
        // Reached both when the two entries are of the same kind and when isFile throws.
        return file1.getName().compareTo(file2.getName());
    }
}
