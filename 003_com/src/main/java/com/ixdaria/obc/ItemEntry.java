/*
 * Plain holder for a name, a path and a count, with public fields and read-only getters.
 */
package com.ixdaria.obc;

/**
 * The item entry class
 */
public class ItemEntry {
    public String name;

    public String path;

    public int count;

    public final String getName() {
        return name;
    }

    public final String getPath() {
        return path;
    }

    public final int getCount() {
        return count;
    }
}
