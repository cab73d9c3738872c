package com.ixdaria.afc.util;

import com.ixdaria.obc.DirectoryCleaner;

/**
 * The timed folder (see DirectoryCleaner) under the name and with the member name these callers
 * use.
 */
public class TempPathGenerator extends DirectoryCleaner {

    public String getTempPath(String name, long time) {
        return getAddName(name, time);
    }
}
