/*
 * Declares the operations of a keyed row table. They cover range iteration between two keys,
 * lookup by key or by block position and tree node, put, insert and remove of rows, begin/end and
 * open/close calls, and queries for uniqueness, size, height and free count. Extending
 * BdbConstants gives every implementer those constants as well.
 */
package com.ixdaria.backup;

import java.util.Iterator;

public interface BlockTableApi extends BdbConstants{
    /**
     * A shared empty key instance for callers and implementers that need a key value with no
     * content.
     */
    public static final ByteSequence EMPTY_KEY = new EmptyByteSequence();

    public abstract Iterator iterate(ByteSequence start, ByteSequence end, boolean exactKeyMatch);

    public abstract LeafEntry getRow(ByteSequence key);

    public abstract LeafEntry getRowByPosition(long blockPosition, TreeKeyNode inNode, ByteSequence key);

    public abstract void putRow(ByteSequence key, DataStream value);

    public abstract void removeRow(DataStream row);

    public abstract void insertRow(DataStream row)
        throws BlockFileException;

    public abstract void begin();

    public abstract void end();

    public abstract void setUnique(boolean flag);

    public abstract void open();

    public abstract void close();

    public abstract boolean isUnique();

    public abstract int size2();

    public abstract int getHeight();

    public abstract int getFreeCount();
}
