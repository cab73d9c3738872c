/*
 * Sorts BackupDate items by date string in descending order, ignoring case, so yyyy-MM-dd dates
 * run newest first. A null compares equal.
 */
package com.ixdaria.vmhost;

import java.util.Comparator;

class ReverseDateComparator implements Comparator {

    public int compare(Object o1, Object o2) {
	if (o1 == null || o2 == null) {
	    return 0;
	}

	BackupDate dt1 = (BackupDate) o1;
	BackupDate dt2 = (BackupDate) o2;

	String v1 = dt1.getDate();
	String v2 = dt2.getDate();

	return v2.compareToIgnoreCase(v1);
    }
}
