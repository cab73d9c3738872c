/*
 * A RowSet holds a key range, a direction flag, the current key and a cursor row over a BlockDB,
 * and the helper iterators read and update that state through the static accessors. Each hasNext,
 * next and remove locks the table, reopens it, picks the matching helper and only then delegates.
 * Because a replacement helper gets only this RowSet, the position it resumes from is whatever
 * current and cursor hold.
 */
package com.ixdaria.obc;

import java.util.Iterator;

// Iterates the rows of a table, switching between the memory and the disk iterator
// whenever the table moves between memory and disk.
public class RowSet
        implements Iterator, BlockDBFlags {

    /**
     * Single-row form: from and to stay null, and a SingleRowIterator is neither helper type, so
     * the switch checks never replace it.
     */
    public RowSet(BlockDB t, Row row) {
        table = t;
        iterator = new SingleRowIterator(this, row);
        t.open();
    }

    /**
     * forward is stored as flagSet for the helpers, and the first helper matches the table's state
     * at construction.
     */
    public RowSet(BlockDB t, ByteKey from, ByteKey to, boolean forward) {
        table = t;
        this.from = from;
        this.to = to;
        flagSet = forward;
        if (t.isInMemory()) {
            iterator = new RowIterator2(this);
        } else {
            iterator = new DiskRowIterator(this);
        }
        t.open();
    }

    public final boolean hasNext() {
        // Locking the table keeps the in-memory check and the delegated call consistent with other
        // code that locks the same table.
        synchronized (table) {
            table.open();
            if (iterator instanceof DiskRowIterator && table.isInMemory()) {
                if (BlockDBFlags.debug) {
                    String s = new StringBuffer().append(DateUtil.getTimestamp()).append("[RowIterator.hasNext][").
                            append(table.getKey()).append("]").
                            append(" Switching to RowIterator.Memory").toString();
                    System.out.println(s);
                }
                iterator = new RowIterator2(this);
            } else if (iterator instanceof RowIterator2 && !table.isInMemory()) {
                if (BlockDBFlags.debug) {
                    String s = new StringBuffer().append(DateUtil.getTimestamp()).append("[RowIterator.hasNext][").
                            append(table.getKey()).append("]").
                            append(" Switching to RowIterator.Disk").toString();
                    System.out.println(s);
                }
                iterator = new DiskRowIterator(this);
            }
            boolean b = iterator.hasNext();

            return b;
        }
    }


    /**
     * The check is repeated here, so a move between a hasNext and this call is still caught.
     */
    public final Object next() {
        synchronized (table) {
            table.open();
            if (iterator instanceof DiskRowIterator && table.isInMemory()) {
                if (BlockDBFlags.debug) {
                    String s = new StringBuffer().append(DateUtil.getTimestamp()).append("[RowIterator.next][").
                            append(table.getKey()).append("]").
                            append(" Switching to RowIterator.Memory").toString();
                    System.out.println(s);
                }
                iterator = new RowIterator2(this);
            } else if (iterator instanceof RowIterator2 && !table.isInMemory()) {
                if (BlockDBFlags.debug) {
                    String s = new StringBuffer().append(DateUtil.getTimestamp()).append("[RowIterator.next][").
                            append(table.getKey()).append("]").
                            append(" Switching to RowIterator.Disk").toString();
                    System.out.println(s);
                }
                iterator = new DiskRowIterator(this);
            }
            Object object = iterator.next();

            return object;
        }
    }

    /**
     * remove goes to whichever helper is current after the check, so it may be a fresh helper
     * rather than the one that returned the last row.
     */
    public final void remove() {
        synchronized (table) {
            table.open();
            if (iterator instanceof DiskRowIterator && table.isInMemory()) {
                if (BlockDBFlags.debug) {
                    String s = new StringBuffer().append(DateUtil.getTimestamp()).append("[RowIterator.remove][").
                            append(table.getKey()).append("]").
                            append(" Switching to RowIterator.Memory").toString();
                    System.out.println(s);
                }
                iterator = new RowIterator2(this);
            } else if (iterator instanceof RowIterator2 && !table.isInMemory()) {
                if (BlockDBFlags.debug) {
                    String s = new StringBuffer().append(DateUtil.getTimestamp()).append("[RowIterator.remove][").
                            append(table.getKey()).append("]").
                            append(" Switching to RowIterator.Disk").toString();
                    System.out.println(s);
                }
                iterator = new DiskRowIterator(this);
            }
            iterator.remove();
        }
    }

    static final BlockDB getTable(RowSet rowSet) {
        return rowSet.table;
    }

    static final ByteKey getCurrent(RowSet rowSet) {
        return rowSet.current;
    }

    static final ByteKey getFrom(RowSet rowSet) {
        return rowSet.from;
    }

    static final ByteKey getTo(RowSet rowSet) {
        return rowSet.to;
    }

    static final boolean isFlagSet(RowSet rowSet) {
        return rowSet.flagSet;
    }

    /**
     * The setters return the value stored, so a helper can assign and use it in one expression.
     */
    static final Row setCursor(RowSet rowSet, Row cursor) {
        rowSet.cursor = cursor;
        return cursor;
    }

    static final ByteKey setCurrent(RowSet rowSet, ByteKey current) {
        rowSet.current = current;
        return current;
    }

    static final Row getCursor(RowSet rowSet) {
        return rowSet.cursor;
    }

    private BlockDB table;
    private ByteKey from;
    private ByteKey to;
    private boolean flagSet;
    private Iterator iterator;
    /**
     * current and cursor start null and are set only by the helpers through the accessors.
     */
    private ByteKey current = null;
    private Row cursor = null;
}
