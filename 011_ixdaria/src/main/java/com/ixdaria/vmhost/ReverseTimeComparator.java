/*
 * Sorts BackupTime items by time string in descending order, ignoring case, so "24-00-00" precedes
 * "23-59-59". A null compares equal.
 */
package com.ixdaria.vmhost;

import java.util.Comparator;

class ReverseTimeComparator implements Comparator {

    public int compare(Object o1, Object o2) {
	if (o1 == null || o2 == null) {
	    return 0;
	}

	BackupTime dt1 = (BackupTime) o1;
	BackupTime dt2 = (BackupTime) o2;

	String v1 = dt1.getTime();
	String v2 = dt2.getTime();

	return v2.compareToIgnoreCase(v1);
    }
}
