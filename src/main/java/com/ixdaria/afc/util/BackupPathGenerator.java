package com.ixdaria.afc.util;

import com.ixdaria.obc.DirectoryCleaner;

/**
 * The timed folder (see DirectoryCleaner) under the name and with the member name these callers
 * use.
 */
public class BackupPathGenerator extends DirectoryCleaner {

    /** The name a copy of the file made at the time gets, see getAddName. */
    public String generate(String name, long time) {
        return getAddName(name, time);
    }
}
