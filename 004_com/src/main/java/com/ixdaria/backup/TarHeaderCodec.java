/*
 * Static helpers that read and write fixed-width fields in a byte array: octal numbers as ASCII
 * digits, NUL-padded text, and a sum of all bytes.
 */
package com.ixdaria.backup;

public class TarHeaderCodec
{
	public static final long parseOctal(byte[] buf, int offset, int len)
	{
		long l = 0L;
		boolean leading = true;

		int end = offset + len;

		for (int i = offset; (i < end) && (buf[i] != 0); i++)
		{
			// 32 is a space and 48 is '0'. Leading spaces and zeros are skipped, and a space after
			// the first digit ends the number; e.g. "0000755 " reads 7, 5, 5 as 493.
			if ((buf[i] == 32) || (buf[i] == 48))
			{
				if (leading)
				{
					continue;
				}

				if (buf[i] == 32)
				{
					break;
				}
			}

			leading = false;

			l = (l << 3) + (buf[i] - 48);
		}

		return l;
	}

	public static final StringBuffer readField(byte[] buf, int offset, int len)
	{
		StringBuffer result = new StringBuffer(len);

		int end = offset + len;

		for (int i = offset; (i < end) && (buf[i] != 0); i++)
		{
			result.append((char)buf[i]);
		}

		return result;
	}

	public static final int writeField(StringBuffer value, byte[] buf, int offset, int len)
	{
		int i;
		// Longer values are cut off at len, and each char keeps only its low byte.
		for (i = 0; (i < len) && (i < value.length()); i++)
		{
			buf[(offset + i)] = (byte)value.charAt(i);
		}

		for (; i < len; i++)
		{
			buf[(offset + i)] = 0;
		}

		return offset + len;
	}

	public static final int formatOctal(long value, byte[] buf, int offset, int len)
	{
		// Fills right to left with NUL, then a space, then the digits, with spaces padding the
		// front and any digits that do not fit dropped; e.g. 8 with len 6 gives "  10 " followed
		// by NUL.
		int j = len - 1;

		buf[(offset + j)] = 0;
		j--;
		buf[(offset + j)] = 32;
		j--;
		long lng;
		if (value == 0L)
		{
			buf[(offset + j)] = 48;
			j--;
		}
		else
		{
			for (lng = value; (j >= 0) && (lng > 0L); 
				j--)
			{
				buf[(offset + j)] = ((byte)(48 + (byte)(int)(lng & 7L)));

				lng >>= 3;
			}

		}

		while (j >= 0)
		{
			buf[(offset + j)] = 32;
			j--;
		}

		return offset + len;
	}

	public static final int writeOctalPadded(long value, byte[] buf, int offset, int len)
	{
		byte[] scratch = new byte[len + 1];

		// Formatting one byte wider and copying only len bytes drops the trailing NUL, so the
		// field ends with the space.
		formatOctal(value, scratch, 0, len + 1);

		System.arraycopy(scratch, 0, buf, offset, len);

		return offset + len;
	}

	public static final int writeOctalTerminated(long value, byte[] buf, int offset, int len)
	{
		formatOctal(value, buf, offset, len);

		// Swaps the last two bytes, so the field ends with NUL and then a space.
		buf[(offset + len - 1)] = 32;
		buf[(offset + len - 2)] = 0;

		return offset + len;
	}

	public static final long checksum(byte[] buf)
	{
		long l = 0L;

		for (int i = 0; i < buf.length; i++)
		{
			// Masking with 255 counts each byte as unsigned, 0 to 255.
			l += 255 & buf[i];
		}

		return l;
	}
}
