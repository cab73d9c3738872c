/*
 * Orders strings in descending case-insensitive order by comparing the second argument to the
 * first; a pair in which either value is null counts as equal.
 */
package com.ixdaria.obc;

import java.util.Comparator;

/**
 * 대소문자를 무시하고 문자열을 역순으로 비교한다.
 */
class ReverseCaseInsensitiveComparator implements Comparator {

    private final RetentionPolicy parentRetentionPolicyInfo;
    
    ReverseCaseInsensitiveComparator(RetentionPolicy inParentInfo)
    {
        parentRetentionPolicyInfo = inParentInfo;
    }

    public final int compare(Object a, Object b) {
        if (a != null && b != null) {
            String lStr1 = (String)a;
            String lStr2 = (String)b;
            // Example: for "apple" and "Banana", "Banana".compareToIgnoreCase("apple") is
            // positive, so "Banana" sorts before "apple".
            return lStr2.compareToIgnoreCase(lStr1);
        }
        
        return 0;
    }
}
