/*
 * Sorts strings in descending order, ignoring letter case, by comparing the second argument
 * against the first, so b comes before A; a null argument counts as equal.
 */
package com.ixdaria.vmhost;

import java.util.Comparator;

class ReverseStringComparator implements Comparator {
    private final RetentionPolicy policy;

    ReverseStringComparator(RetentionPolicy policy) {
        this.policy = policy;
    }

    public int compare(Object o_i, Object o_j) {
        int result = 0;
        if (o_i != null && o_j != null) {
            String string_i = (String)o_i;
            String string_j = (String)o_j;
            result = string_j.compareToIgnoreCase(string_i);
            return result;
        } else {
            return result;
        }
    }
}
