/*
 * Each method passes its arguments unchanged to a single ByteUtil2 method, so results, ranges and
 * failures are those of ByteUtil2.
 */
package com.ixdaria.obc;

/**
 * Sizes as text and numbers as bytes, as ByteUtil2 gives them, under the names the index, log and
 * progress classes of this package call them. msbFirst true is big-endian.
 */
public class SizeFormatter2 extends ByteUtil2
{
	/**
	 * These four size formatters call four differently named ByteUtil2 methods; formatDecimalSize
	 * passes a count to formatCount.
	 */
	public static String formatBinarySize(long size, int decimals) { return formatSize(size, decimals); }
	public static String formatBinarySizeAuto(long size) { return formatSizeShort(size); }
	public static String formatBinarySizeWithDigits(long size, int max, int min) { return formatSizeFraction(size, max, min); }
	public static String formatDecimalSize(long count, int max, int min) { return formatCount(count, max, min); }

	/**
	 * The forms without msbFirst leave the byte order to whatever ByteUtil2's own method uses.
	 */
	public static byte[] shortToBytes(short s) { return toShortBytes(s); }
	public static byte[] shortToBytesOrdered(short s, boolean msbFirst) { return toShortBytesOrder(s, msbFirst); }
	public static byte[] intToBytes(int i) { return toIntBytes(i); }
	public static byte[] intToBytesOrdered(int i, boolean msbFirst) { return toIntBytesOrder(i, msbFirst); }
	public static byte[] longToBytes(long l) { return toLongBytes(l); }
	public static byte[] longToBytesOrdered(long l, boolean msbFirst) { return toLongBytesOrder(l, msbFirst); }

	/**
	 * readShort and readShortOrdered call the same method, as do readInt and readIntOrdered;
	 * either name of a pair gives the same result.
	 */
	public static short readShort(byte[] buf, int pos, boolean msbFirst) { return readShortOrder(buf, pos, msbFirst); }
	public static short readShortOrdered(byte[] buf, int pos, boolean msbFirst) { return readShortOrder(buf, pos, msbFirst); }
	public static int readInt(byte[] buf, int pos, boolean msbFirst) { return readIntOrder(buf, pos, msbFirst); }
	public static int readIntOrdered(byte[] buf, int pos, boolean msbFirst) { return readIntOrder(buf, pos, msbFirst); }
	public static long readLongOrdered(byte[] buf, int pos, boolean msbFirst) { return readLongOrder(buf, pos, msbFirst); }
}
