/*
 * Orders BackupFile entries for listings: any non-file entry comes before any file, then full
 * paths are compared ignoring case. A null on either side compares equal.
 */
package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import java.util.Comparator;

/**
 * Compare two backup files, directories before files, then by full pathname.
 */
class FilePathComparator implements Comparator {

    public int compare(Object o1, Object o2) {
	if (o1 == null || o2 == null) {
	    return 0;
	}

	BackupFile bf1 = (BackupFile) o1;
	BackupFile bf2 = (BackupFile) o2;

	if (bf1.isFile()) {
	    if (!bf2.isFile()) {
		return 1;
	    }
	} else if (bf2.isFile()) {
	    return -1;
	}

	String v1 = bf1.getFullPath();
	String v2 = bf2.getFullPath();

	return v1.compareToIgnoreCase(v2);
    }
}
