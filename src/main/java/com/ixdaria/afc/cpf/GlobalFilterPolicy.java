package com.ixdaria.afc.cpf;

import java.util.HashSet;
import java.util.Set;

/**
 * The global filter policy: the filters a policy sets for every backup set, by ID. A global filter
 * keeps its name (the filter dialog does not let it be renamed). No policy here names one.
 */
public class GlobalFilterPolicy {
    private static final Set globalFilters = new HashSet();

    /** Returns true if the filter with the given id is set by the policy. */
    public static boolean isGlobal(String filterId) {
        synchronized (globalFilters) {
            return filterId != null && globalFilters.contains(filterId);
        }
    }
}
