/*
 * Formats counts with decimal suffixes (1000-based) and sizes with binary suffixes (1024-based)
 * using the default-locale NumberFormat. It also writes and reads booleans, shorts, ints and longs
 * in byte arrays at a given offset, in either byte order. Write methods return the position after
 * the value and, when given a null buffer, only advance the position, which lets a caller measure
 * a record before allocating it. Read methods return 0 for a null buffer or one too short to hold
 * the value after pos.
 */
package com.ixdaria.obc;

import java.text.NumberFormat;

public class ByteUtil2 {

  private static long startTime = System.currentTimeMillis();

  /**
   * Picks the largest suffix whose threshold the absolute value reaches and divides as float; with
   * max 1, 1500000 gives "1.5M" and -2500 gives "-2.5k". Values below 1000 are printed as plain
   * integers, ignoring the fraction settings.
   */
  public final static String formatCount(long l, int max, int min) {
    NumberFormat n = NumberFormat.getInstance();
    n.setMaximumFractionDigits(max);
    n.setMinimumFractionDigits(min);

    if (Math.abs(l) >= 1000000000000l) return new StringBuffer().append(n.format(l / 1000000000000f))
        .append("T")
        .toString();
    if (Math.abs(l) >= 1000000000l) return new StringBuffer().append(n.format(l / 1000000000f))
        .append("G")
        .toString();
    if (Math.abs(l) >= 1000000l) return new StringBuffer().append(n.format(l / 1000000f))
        .append("M")
        .toString();
    if (Math.abs(l) >= 1000l) return new StringBuffer().append(n.format(l / 1000f))
        .append("k")
        .toString();
    else return Long.toString(l);
  }

  /**
   * No minimum fraction digits, so whole results print without a decimal part: 2048 with max 2
   * gives "2k".
   */
  public final static String formatSize(long l, int max) {
    return formatSizeFraction(l, max, 0);
  }

  /**
   * Thresholds are 2^30, 2^20 and 2^10; with max 1, 1536 gives "1.5k" and 1073741824 gives "1G".
   */
  public final static String formatSizeFraction(long l, int max, int min) {
    NumberFormat n = NumberFormat.getInstance();
    n.setMaximumFractionDigits(max);
    n.setMinimumFractionDigits(min);

    if (Math.abs(l) >= 1073741824) return new StringBuffer().append(n.format(l / 1073741824f))
        .append("G")
        .toString();
    if (Math.abs(l) >= 1048576) return new StringBuffer().append(n.format(l / 1048576f))
        .append("M")
        .toString();
    if (Math.abs(l) >= 1024) return new StringBuffer().append(n.format(l / 1024f))
        .append("k")
        .toString();
    else return Long.toString(l);
  }

  /**
   * Precision depends on the unit: up to 2 digits for G and M, and 1 for k. For example, 1500000 /
   * 1048576 ≈ 1.4305 gives "1.43M", and 1100 / 1024 ≈ 1.074 gives "1.1k".
   */
  public final static String formatSizeShort(long l) {
    NumberFormat n = NumberFormat.getInstance();
    if (Math.abs(l) >= 1073741824) {
      float f = l / 1073741824f;
      n.setMaximumFractionDigits(2);
      return new StringBuffer().append(n.format(f)).append("G").toString();
    } else if (Math.abs(l) >= 1048576) {
      float f = l / 1048576f;
      n.setMaximumFractionDigits(2);
      return new StringBuffer().append(n.format(f)).append("M").toString();
    } else if (Math.abs(l) >= 1024) {
      float f = l / 1024f;
      n.setMaximumFractionDigits(1);
      return new StringBuffer().append(n.format(f)).append("k").toString();
    } else return Long.toString(l);
  }

  /**
   * Stored as a single byte: 1 for true, 0 for false.
   */
  public final static int writeBoolean(boolean b, byte[] buf, int pos) {
    return writeByte((byte) (b ? 1 : 0), buf, pos);
  }

  /**
   * A null buffer skips the write but still advances the position, so a first pass can compute a
   * total length.
   */
  public final static int writeByte(byte b, byte[] buf, int pos) {
    if (buf == null) return pos + 1;
    buf[pos] = b;
    return pos + 1;
  }

  public final static byte[] toShortBytes(short s) {
    return toShortBytesOrder(s, true);
  }

  /**
   * msbFirst true means big-endian, and that is the default used by toShortBytes.
   */
  public final static byte[] toShortBytesOrder(short s, boolean msbFirst) {
    byte[] buf = new byte[2];
    writeShort(s, buf, 0, msbFirst);
    return buf;
  }

  /**
   * The low byte is stored first, then the high byte after the shift. With msbFirst, 0x1234 puts
   * 0x12 at pos and 0x34 at pos + 1; without it the order is reversed.
   */
  public final static int writeShort(short s, byte[] buf, int pos, boolean msbFirst) {
    if (buf == null) return pos + 2;
    buf[pos + (msbFirst ? 1 : 0)] = (byte) s;
    s >>= 8;
    buf[pos + (msbFirst ? 0 : 1)] = (byte) s;
    return pos + 2;
  }

  public final static byte[] toIntBytes(int i) {
    return toIntBytesOrder(i, true);
  }

  public final static byte[] toIntBytesOrder(int i, boolean msbFirst) {
    byte[] buf = new byte[4];
    writeInt(i, buf, 0, msbFirst);
    return buf;
  }

  /**
   * Each shift moves the next higher byte into the low 8 bits. With msbFirst, 0x01020304 writes
   * 01, 02, 03, 04 from pos upward.
   */
  public final static int writeInt(int i, byte[] buf, int pos, boolean msbFirst) {
    if (buf == null) return pos + 4;
    buf[pos + (msbFirst ? 3 : 0)] = (byte) i;
    i >>= 8;
    buf[pos + (msbFirst ? 2 : 1)] = (byte) i;
    i >>= 8;
    buf[pos + (msbFirst ? 1 : 2)] = (byte) i;
    i >>= 8;
    buf[pos + (msbFirst ? 0 : 3)] = (byte) i;
    return pos + 4;
  }

  public final static byte[] toLongBytes(long l) {
    return toLongBytesOrder(l, true);
  }

  public final static byte[] toLongBytesOrder(long l, boolean msbFirst) {
    byte[] buf = new byte[8];
    writeLong(l, buf, 0, msbFirst);
    return buf;
  }

  /**
   * Same scheme over eight bytes; the index pairs run 7/0 down to 0/7, so msbFirst puts the lowest
   * byte at pos + 7.
   */
  public final static int writeLong(long l, byte[] buf, int pos, boolean msbFirst) {
    if (buf == null) return pos + 8;
    buf[pos + (msbFirst ? 7 : 0)] = (byte) l;
    l >>= 8;
    buf[pos + (msbFirst ? 6 : 1)] = (byte) l;
    l >>= 8;
    buf[pos + (msbFirst ? 5 : 2)] = (byte) l;
    l >>= 8;
    buf[pos + (msbFirst ? 4 : 3)] = (byte) l;
    l >>= 8;
    buf[pos + (msbFirst ? 3 : 4)] = (byte) l;
    l >>= 8;
    buf[pos + (msbFirst ? 2 : 5)] = (byte) l;
    l >>= 8;
    buf[pos + (msbFirst ? 1 : 6)] = (byte) l;
    l >>= 8;
    buf[pos + (msbFirst ? 0 : 7)] = (byte) l;
    return pos + 8;
  }

  /**
   * Only a stored value of exactly 1 reads as true; any other byte reads as false.
   */
  public final static boolean readBoolean(byte[] buf, int pos) {
    return buf[pos] == 1;
  }

  public final static short readShort(byte[] buf, int pos) {
    return readShortOrder(buf, pos, true);
  }

  /**
   * A 0 result is also returned for a null or short buffer, so it cannot be told apart from a
   * stored zero. Masking with 0xFF stops sign extension, and the final narrowing keeps the sign
   * bit: bytes FF, FE give 0xFFFE, which is -2.
   */
  public final static short readShortOrder(byte[] buf, int pos, boolean msbFirst) {
    if (buf == null) return 0;
    if (buf.length - pos < 2) return 0;
    short l = 0;
    l |= ((buf[pos + (msbFirst ? 0 : 1)] & 0xFF) << 8);
    l |= (buf[pos + (msbFirst ? 1 : 0)] & 0xFF);
    return l;
  }

  /**
   * Always reads big-endian from offset 0.
   */
  public final static int readInt(byte[] buf) {
    return readIntOrder(buf, 0, true);
  }

  /**
   * OR then shift, applied three times, moves the first byte read into the top 8 bits before the
   * last byte fills the low 8 bits.
   */
  public final static int readIntOrder(byte[] buf, int pos, boolean msbFirst) {
    if (buf == null) return 0;
    if (buf.length - pos < 4) return 0;
    int i = 0;
    i = (i | (buf[pos + (msbFirst ? 0 : 3)] & 0xFF)) << 8;
    i = (i | (buf[pos + (msbFirst ? 1 : 2)] & 0xFF)) << 8;
    i = (i | (buf[pos + (msbFirst ? 2 : 1)] & 0xFF)) << 8;
    i |= (buf[pos + (msbFirst ? 3 : 0)] & 0xFF);
    return i;
  }

  public final static long readLong(byte[] buf) {
    return readLongOrder(buf, 0, true);
  }

  /**
   * Big-endian read at any offset, whereas readLong always starts at 0.
   */
  public final static long readLongAt(byte[] buf, int pos) {
    return readLongOrder(buf, pos, true);
  }

  /**
   * The long mask 0xFFl makes each OR happen in long arithmetic, so the seven shifts of 8 bits
   * cannot overflow an int.
   */
  public final static long readLongOrder(byte[] buf, int pos, boolean msbFirst) {
    if (buf == null) return 0;
    if (buf.length - pos < 8) return 0;
    long l = 0l;
    l = (l | (buf[pos + (msbFirst ? 0 : 7)] & 0xFFl)) << 8;
    l = (l | (buf[pos + (msbFirst ? 1 : 6)] & 0xFFl)) << 8;
    l = (l | (buf[pos + (msbFirst ? 2 : 5)] & 0xFFl)) << 8;
    l = (l | (buf[pos + (msbFirst ? 3 : 4)] & 0xFFl)) << 8;
    l = (l | (buf[pos + (msbFirst ? 4 : 3)] & 0xFFl)) << 8;
    l = (l | (buf[pos + (msbFirst ? 5 : 2)] & 0xFFl)) << 8;
    l = (l | (buf[pos + (msbFirst ? 6 : 1)] & 0xFFl)) << 8;
    l |= (buf[pos + (msbFirst ? 7 : 0)] & 0xFFl);
    return l;
  }
}
