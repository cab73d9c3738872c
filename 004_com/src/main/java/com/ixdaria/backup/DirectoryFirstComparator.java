package com.ixdaria.backup;

import java.io.File;
import java.util.Comparator;

/**
 * Sorts directories, meaning anything that is not a plain file, before files, then by name in
 * case-sensitive order.
 */
class DirectoryFirstComparator
    implements Comparator
{

    DirectoryFirstComparator()
    {
    }

    public final int compare(Object obj, Object obj1)
    {
        File file = (File)obj;
        File file1 = (File)obj1;
        try
        {
            if(file.isFile())
            {
                if(!file1.isFile())
                    return 1;
            } else
            if(file1.isFile())
                return -1;
        }
        catch(Throwable throwable)
        {
            // fall back to ordering by name
        }
        return file.getName().compareTo(file1.getName());
    }
}
