/*
 * Orders TimestampedName objects newest first: the larger timestamp sorts earlier, equal
 * timestamps compare as 0, and a null on either side also yields 0.
 */
package com.ixdaria.encryptedio;

import java.util.Comparator;

class TimestampComparator implements Comparator {
    
    public int compare(Object o1, Object o2) {
        if (o1 == null || o2 == null) {
            return 0;
        }
        TimestampedName entry1 = (TimestampedName) o1;
        TimestampedName entry2 = (TimestampedName) o2;
        if (entry2.getTimestamp() > entry1.getTimestamp()) {
            return 1;
        } else if (entry2.getTimestamp() < entry1.getTimestamp()) {
            return -1;
        } else {
            return 0;
        }
    }
}
