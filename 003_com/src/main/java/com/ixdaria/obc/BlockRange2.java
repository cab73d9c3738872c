/*
 * Mutable holder of start, end and count; only start and end have getters.
 */
package com.ixdaria.obc;

public class BlockRange2 {
    public long start;
    public long end;
    public long count;

    public final long getStart() {
        return start;
    }
    public final long getEnd() {
        return end;
    }
}
