/*
 * Pairs a collection with a long timestamp; neither field can be replaced after construction, and
 * the collection is handed back as the same reference it was given.
 */
package com.ixdaria.backup;

import java.util.Collection;

public class TimedCollection {
    private Collection items;

    private long timestamp;

    public TimedCollection(Collection items, long timestamp) {
        this.items = items;
        this.timestamp = timestamp;
    }

    public final Collection getItems() {
        return items;
    }

    public final long getTimestamp() {
        return timestamp;
    }
}
