package com.ixdaria.backup;

import java.util.Comparator;

/**
	Comparator that orders backup files by path, then by timestamp.
 */
class RecordComparator3 implements Comparator {
    public final int compare(Object o1, Object o2) {
        // A null on either side compares equal to the other record.
        if(o1 == null || o2 == null) return 0;
        BackupFile r1 = (BackupFile)o1;
        BackupFile r2 = (BackupFile)o2;
		int x = r1.getPath().compareTo(r2.getPath());
		if (x != 0) return x;
		// Records with the same path are ordered by timestamp.
		return r1.getTimestamp().compareTo(r2.getTimestamp()); // second order
    }
}
