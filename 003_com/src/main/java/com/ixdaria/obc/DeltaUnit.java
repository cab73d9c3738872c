/*
 * Base type for one delta record (open, append, copy or close), which each subclass writes and
 * reads through DataOutput and DataInput. The static readers consume a leading type byte from 0 to
 * 3, pick the matching subclass and let it read its own fields. Any other byte, or any
 * IOException, becomes a DeltaException. The two RandomAccessStore readers also record the offset
 * at which the unit began.
 */
package com.ixdaria.obc;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The abstract class which handles a unit of delta
 * (A unit could be Opening a delta file, Appending some data in deltafile, Copy some data from base file to delta file, Closing the delta file)
 */
public abstract class DeltaUnit implements DeltaConfig {

    /**
     * Store offset of the unit's type byte; stays 0 for units read by readFrom.
     */
    protected long position = 0;
    /**
     * Reported by isComplete; false by default.
     */
    protected boolean complete = false;

    /**
     * get the unit type
     */
    public abstract int getUnitType();

    /**
     * get the unit length
     */
    public abstract long getUnitLength();

    public abstract void writeUnit(DataOutput output) throws IOException;

    protected abstract void readUnit(DataInput input) throws IOException;

    // unit types: 0 = open, 1 = append, 2 = copy, 3 = close
    public static final DeltaUnit readFrom(DataInput in) throws DeltaException {
        try {
            DeltaUnit unit;
            // For example, a leading byte of 2 yields a CopyOp whose readUnit consumes the bytes
            // after it, while a byte of 7 is rejected before anything else is read.
            byte opType = in.readByte();
            if (opType == 0) {
                unit = new DeltaUnitOpen();
            } else if (opType == 1) {
                unit = new DeltaAppendUnit();
            } else if (opType == 2) {
                unit = new CopyOp();
            } else if (opType == 3) {
                unit = new DeltaCloseUnit();
            } else {
                throw new DeltaException("[DeltaUnit.read][DeltaExpt] Invalid delta unit type");
            }

            unit.readUnit(in);
            return unit;
        } catch (IOException ex) {
            throw new DeltaException("[DeltaUnit.read][IOException] " + ex.getMessage());
        }
    }

    public static final DeltaUnit readWithPosition(RandomAccessStore in) throws DeltaException {
        // Taken before the type byte is read, so position points at the start of the unit and a
        // reader can seek back to it.
        long position = in.getFilePointer();
        try {
            DeltaUnit unit;
            byte opType = in.readByte();
            if (opType == 0) {
                unit = new DeltaUnitOpen();
            } else if (opType == 1) {
                unit = new DeltaAppendUnit();
            } else if (opType == 2) {
                unit = new CopyOp();
            } else if (opType == 3) {
                unit = new DeltaCloseUnit();
            } else {
                throw new DeltaException("[DeltaUnit.read][DeltaExpt] Invalid delta unit type");
            }

            unit.readUnit(in);
            unit.position = position;
            return unit;
        } catch (IOException ex) {
            throw new DeltaException("[DeltaUnit.read][IOException] " + ex.getMessage());
        }
    }

    /**
     * Unlike the other readers, this one reads only the type byte for open and close units. Append
     * units read through readFieldsWithLimit with limit and streamLength, and only copy units use
     * readUnit.
     */
    public static final DeltaUnit readRange(RandomAccessStore in, long limit, long streamLength) throws DeltaException {
        long position = in.getFilePointer();
        try {
            DeltaUnit unit;
            byte opType = in.readByte();
            if (opType == 0) {
                unit = new DeltaUnitOpen();
            } else if (opType == 3) {
                unit = new DeltaCloseUnit();
            } else if (opType == 1) {
                unit = new DeltaAppendUnit();
                ((DeltaAppendUnit) unit).readFieldsWithLimit(in, limit, streamLength);
            } else if (opType == 2) {
                unit = new CopyOp();
                unit.readUnit(in);
            } else {
                throw new DeltaException("[DeltaUnit.readUnit][DeltaExpt] Invalid delta unit type");
            }

            unit.position = position;
            return unit;
        } catch (IOException ex) {
            throw new DeltaException("[DeltaUnit.readUnit][IOException] " + ex.getMessage());
        }
    }

    public final boolean isComplete() {
        return complete;
    }

    public final long getPosition() {
        return position;
    }
}
