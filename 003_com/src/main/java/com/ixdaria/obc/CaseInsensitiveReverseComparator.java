package com.ixdaria.obc;

import java.util.Comparator;

/**
 * Orders objects by their string form, ignoring case, in reverse order.
 */
class CaseInsensitiveReverseComparator implements Comparator {

    public final int compare(Object o1, Object o2) {

        // The arguments are swapped to reverse the order, so "b" sorts before "A". A null element
        // throws NullPointerException.
        return ((o2.toString().compareToIgnoreCase(o1.toString())));
    }

}
