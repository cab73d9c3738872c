/*
 * Binary key that also carries an int sequence, used as its sort value; it is written as sequence,
 * key bytes, number and index, in that order.
 */
package com.ixdaria.obc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class IdentifiedBlock extends BinaryKey {
    private int sequence;

    public IdentifiedBlock(int sequence, byte[] bytes, long number, int index) {
        super(bytes, number, index);
        this.sequence = sequence;
    }

    public final long getSortValue() {
        return ( long)sequence;
    }

    public final void writeTo(DataOutputStream dos) throws IOException {
        dos.writeInt(sequence);
        dos.write(getBytes());
        dos.writeLong(getNumber());
        dos.writeInt(getIndex());
    }

    /**
     * Reads exactly 16 key bytes, so a round trip through writeTo works only when getBytes returns
     * 16 bytes.
     */
    public static final BinaryKey readFrom(DataInputStream dis) throws IOException {
        int seq = dis.readInt();
        byte bytes[] = new byte[16];
        dis.readFully(bytes);
        long number = dis.readLong();
        int index = dis.readInt();
        return new IdentifiedBlock(seq, bytes, number, index);
    }
}
