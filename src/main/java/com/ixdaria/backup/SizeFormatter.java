package com.ixdaria.backup;

import com.ixdaria.obc.ByteUtil2;

/**
 * The sizes of com.ixdaria.afc.util.SizeFormatter and the byte order helpers of ByteUtil2 under
 * the names these callers use. The boolean of the byte helpers is "most significant byte first".
 */
public class SizeFormatter extends com.ixdaria.afc.util.SizeFormatter
{
	public static String formatSize(long size, int decimals)
	{
		return ByteUtil2.formatSize(size, decimals);
	}

	/**
	 * A count in steps of 1000 with at most one decimal, e.g. "1.2M".
	 */
	public static String formatNumber(long count)
	{
		return ByteUtil2.formatCount(count, 1, 0);
	}

	public static byte[] longToBytes(long value)
	{
		return ByteUtil2.toLongBytes(value);
	}

	public static byte[] shortToBytes(short value)
	{
		return ByteUtil2.toShortBytes(value);
	}

	/**
	 * @return the position after the 8 bytes written
	 */
	public static int putLong(long value, byte[] buffer, int position, boolean msbFirst)
	{
		return ByteUtil2.writeLong(value, buffer, position, msbFirst);
	}

	/**
	 * @return the position after the 2 bytes written
	 */
	public static int putShort(short value, byte[] buffer, int position, boolean msbFirst)
	{
		return ByteUtil2.writeShort(value, buffer, position, msbFirst);
	}

	public static long getLong(byte[] data, int position, boolean msbFirst)
	{
		return ByteUtil2.readLongOrder(data, position, msbFirst);
	}

	public static short getShort(byte[] data, int position, boolean msbFirst)
	{
		return ByteUtil2.readShortOrder(data, position, msbFirst);
	}
}
