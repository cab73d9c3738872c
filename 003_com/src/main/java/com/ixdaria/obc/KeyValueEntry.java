/*
 * Plain holder for a key, a value and an index; ProcessEventAdapter reads all three to set file
 * progress.
 */
package com.ixdaria.obc;

/**
 * The key value entry class
 */
public class KeyValueEntry {

    public String key;

    public String value;

    public int index;

    public final String getKey() {
        return key;
    }

    public final String getValue() {
        return value;
    }

    public final int getIndex() {
        return index;
    }
}
