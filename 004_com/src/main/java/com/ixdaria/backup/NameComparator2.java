/*
 * Orders FileEntry3 objects by their owners' compareTo. Any other type fails with a
 * ClassCastException, and a null owner fails with a NullPointerException.
 */
package com.ixdaria.backup;

import java.util.Comparator;

class NameComparator2 implements Comparator
{
    private final BackupReporter reporter;
    
    NameComparator2( BackupReporter parent )
    {
        reporter = parent;
    }
    
    public final int compare( Object o1, Object o2 )
    {
        FileEntry3 file1 = (FileEntry3)o1;
        FileEntry3 file2 = (FileEntry3)o2;
        return file1.getOwner().compareTo( file2.getOwner());
    }
}
