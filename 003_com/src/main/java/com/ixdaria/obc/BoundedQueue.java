/*
 * Map bounded by a capacity (1024 by default) whose isStopped reports true once the table holds at
 * least that many entries.
 */
package com.ixdaria.obc;

public class BoundedQueue extends BoundedSortedMap {

    private int capacity;

    public BoundedQueue() {
        this(1024);
    }

    public BoundedQueue(int capacity) {
        super(capacity);
        this.capacity = capacity;
    }

    public final synchronized boolean isStopped() {
        return capacity <= table.size();
    }
}
