package com.ixdaria.afc.util;

import com.ixdaria.obc.ByteUtil2;

/**
 * Reads and writes numbers as bytes. The writers (from ByteUtil2) return the index after what
 * they wrote; the number readers leave the index to the caller. msbFirst true is big-endian.
 */
public class ByteUtil extends ByteUtil2 {

    public static short readShort(byte[] buf, int pos, boolean msbFirst) {
        return readShortOrder(buf, pos, msbFirst);
    }

    public static int readInt(byte[] buf, int pos, boolean msbFirst) {
        return readIntOrder(buf, pos, msbFirst);
    }

    public static int bytesToInt(byte[] buf, int pos, boolean msbFirst) {
        return readIntOrder(buf, pos, msbFirst);
    }

    public static int getInt(byte[] buf, int pos, boolean msbFirst) {
        return readIntOrder(buf, pos, msbFirst);
    }

    /** The int in the first four bytes, big-endian. */
    public static int toInt(byte[] buf) {
        return readIntOrder(buf, 0, true);
    }

    public static long readLong(byte[] buf, int pos, boolean msbFirst) {
        return readLongOrder(buf, pos, msbFirst);
    }

    /** Same as writeInt. */
    public static int putInt(int i, byte[] buf, int pos, boolean msbFirst) {
        return writeInt(i, buf, pos, msbFirst);
    }

    /** The four bytes of the int, big-endian. */
    public static byte[] intToBytes(int i) {
        return toIntBytesOrder(i, true);
    }

    public static byte[] intToBytes(int i, boolean msbFirst) {
        return toIntBytesOrder(i, msbFirst);
    }

    public static byte[] toBytes(int i) {
        return toIntBytesOrder(i, true);
    }

    public static byte[] toBytes(int i, boolean msbFirst) {
        return toIntBytesOrder(i, msbFirst);
    }

    /** The eight bytes of the long, big-endian. */
    public static byte[] longToBytes(long l) {
        return toLongBytesOrder(l, true);
    }

    /** Copies the bytes to dest at pos (a null dest only counts); returns the index after them. */
    public static int writeBytes(byte[] bytes, byte[] dest, int pos) {
        if (dest != null) System.arraycopy(bytes, 0, dest, pos, bytes.length);
        return pos + bytes.length;
    }

    /** Fills out from src at pos; returns the index after the bytes read. */
    public static int readBytes(byte[] src, int pos, byte[] out) {
        System.arraycopy(src, pos, out, 0, out.length);
        return pos + out.length;
    }
}
