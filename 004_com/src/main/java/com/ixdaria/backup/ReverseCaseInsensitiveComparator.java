/*
 * Orders strings in descending order, ignoring case, so "b" sorts before "A". A null on either
 * side counts as equal. compare never reads the stored file system.
 */
package com.ixdaria.backup;

import com.ixdaria.encryptedio.BackupFileSystem;

import java.util.Comparator;

/**
 * The Class <code>ReverseCaseInsensitiveComparator</code> compares strings
 * in reverse order, ignoring case.
 */
class ReverseCaseInsensitiveComparator implements Comparator
{
    private final BackupFileSystem owner;
    
    ReverseCaseInsensitiveComparator( BackupFileSystem fileSystem)
    {
          owner = fileSystem;
    }
    
	public final int compare(Object o1, Object o2)
	{
	    if (o1 == null || o2 == null) return 0;
        String e1 = (String)o1;
        String e2 = (String)o2;
        return e2.compareToIgnoreCase(e1);
	}
}
