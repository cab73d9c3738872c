package com.ixdaria.backup;

import com.ixdaria.afc.util.WinFileList.WinFile;

import java.io.File;
import java.util.Comparator;

/**
 * Sorts directories before files, then by full path (WinFile) or by name (File).
 */
class FileListComparator
    implements Comparator
{
    /**
     * Compares the two files. If both are files or folders, compares the path (WinFile) or the
     * name (File). Folder is returned as being less than file during comparison.
     *
     * @param o1
     * @param o2
     * @return -1 => o1 < o2
     *          0 => o1 = o2
     *          1 => o1 > o2
     */
    public final int compare(Object o1,
                             Object o2)
    {
        // A null on either side counts as equal to anything, so nulls get no fixed position.
        if ( o1 == null || o2 == null )
        {
            return 0;
        }

        // The type is chosen from o1 only and o2 is cast to the same type. Mixing WinFile and
        // File throws ClassCastException.
        if ( o1 instanceof WinFile )
        {
            WinFile file1 = (WinFile)o1;
            WinFile file2 = (WinFile)o2;

            if ( !file1.isDir() && file2.isDir() )
            {
                return 1;
            }
            else if ( !file2.isDir() && file1.isDir() )
            {
                return -1;
            }

            return file1.getPath().compareTo(file2.getPath());
        }
        else if ( o1 instanceof File )
        {
            File file1 = (File)o1;
            File file2 = (File)o2;

            if ( file1.isFile() && file2.isDirectory() )
            {
                return 1;
            }
            else if ( file2.isFile() && file1.isDirectory() )
            {
                return -1;
            }

            String name1 = file1.getName();
            String name2 = file2.getName();

            // A null name sorts first.
            if (name1 == null)
            {
                return -1;
            }
            else
            {
                return name1.compareTo(name2);
            }
        }
        else
        {
            return 0;
        }
    }
}
