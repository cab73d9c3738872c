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
     * @param obj1
     * @param obj2
     * @return -1 => obj1 < obj2
     *          0 => obj1 = obj2
     *          1 => obj1 > obj2
     */
    public final int compare(Object obj1,
                             Object obj2)
    {
        // A null on either side counts as equal to anything, so nulls get no fixed position.
        if ( obj1 == null || obj2 == null )
        {
            return 0;
        }

        // The type is chosen from obj1 only and obj2 is cast to the same type. Mixing WinFile and
        // File throws ClassCastException.
        if ( obj1 instanceof WinFile )
        {
            WinFile file1 = (WinFile)obj1;
            WinFile file2 = (WinFile)obj2;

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
        else if ( obj1 instanceof File )
        {
            File file1 = (File)obj1;
            File file2 = (File)obj2;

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
