/*
 * Orders BackupFile entries newest first by comparing their last-modified strings in reverse,
 * ignoring case. A null on either side compares equal.
 */
package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import java.util.Comparator;

class LastModifiedComparator implements Comparator {

    public int compare(Object o1, Object o2) {
	if (o1 == null || o2 == null) {
	    return 0;
	}

	BackupFile bf1 = (BackupFile) o1;
	BackupFile bf2 = (BackupFile) o2;

	String v1 = bf1.getLastModified();
	String v2 = bf2.getLastModified();

	return v2.compareToIgnoreCase(v1);
    }
}
