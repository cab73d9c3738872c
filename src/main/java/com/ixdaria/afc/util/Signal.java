package com.ixdaria.afc.util;

/**
 * A wait that another thread can release, under the name its callers use: await(ms) returns when
 * the time has passed or release() is called; once released, every await returns at once.
 */
public class Signal extends com.ixdaria.obc.Sleeper {
}
