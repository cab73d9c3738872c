package com.ixdaria.backup;

public class TarHeaderCodec
{
	/**
	 * Octal from len bytes at offset. Leading spaces and '0's are skipped, and the scan stops at
	 * NUL, at len, or at a space after the first digit. E.g. " 0017 \0" gives 15.
	 */
	public static final long parseOctal(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
	{
		long l = 0L;
		boolean bool = true;

		int end = paramInt1 + paramInt2;

		for (int i = paramInt1; (i < end) && (paramArrayOfByte[i] != 0); i++)
		{
			if ((paramArrayOfByte[i] == 32) || (paramArrayOfByte[i] == 48))
			{
				if (bool)
				{
					continue;
				}

				if (paramArrayOfByte[i] == 32)
				{
					break;
				}
			}

			bool = false;

			l = (l << 3) + (paramArrayOfByte[i] - 48);
		}

		return l;
	}

	public static final StringBuffer readField(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
	{
		StringBuffer localStringBuffer = new StringBuffer(paramInt2);

		int end = paramInt1 + paramInt2;

		for (int i = paramInt1; (i < end) && (paramArrayOfByte[i] != 0); i++)
		{
			localStringBuffer.append((char)paramArrayOfByte[i]);
		}

		return localStringBuffer;
	}

	public static final int writeField(StringBuffer paramStringBuffer, byte[] paramArrayOfByte, int paramInt1, int paramInt2)
	{
		int i;
		// Copies the low byte of up to len chars, then NUL-fills the rest. The returned offset is
		// always offset + len.
		for (i = 0; (i < paramInt2) && (i < paramStringBuffer.length()); i++)
		{
			paramArrayOfByte[(paramInt1 + i)] = (byte)paramStringBuffer.charAt(i);
		}

		for (; i < paramInt2; i++)
		{
			paramArrayOfByte[(paramInt1 + i)] = 0;
		}

		return paramInt1 + paramInt2;
	}

	/**
	 * Right-aligned octal, then a space, then NUL, padded on the left with spaces. E.g. 8 in 6
	 * bytes gives "  10 \0". High digits that don't fit are dropped. A zero value needs len >= 3.
	 */
	public static final int formatOctal(long paramLong, byte[] paramArrayOfByte, int paramInt1, int paramInt2)
	{
		int j = paramInt2 - 1;

		paramArrayOfByte[(paramInt1 + j)] = 0;
		j--;
		paramArrayOfByte[(paramInt1 + j)] = 32;
		j--;
		long lng;
		if (paramLong == 0L)
		{
			paramArrayOfByte[(paramInt1 + j)] = 48;
			j--;
		}
		else
		{
			for (lng = paramLong; (j >= 0) && (lng > 0L); 
				j--)
			{
				paramArrayOfByte[(paramInt1 + j)] = ((byte)(48 + (byte)(int)(lng & 7L)));

				lng >>= 3;
			}

		}

		while (j >= 0)
		{
			paramArrayOfByte[(paramInt1 + j)] = 32;
			j--;
		}

		return paramInt1 + paramInt2;
	}

	public static final int writeOctalPadded(long paramLong, byte[] paramArrayOfByte, int paramInt1, int paramInt2)
	{
		// Formats into len+1 scratch bytes and copies the first len, so the field ends in a space
		// with no NUL. E.g. 8, len 6 gives "   10 ".
		byte[] arrayOfByte = new byte[paramInt2 + 1];

		formatOctal(paramLong, arrayOfByte, 0, paramInt2 + 1);

		System.arraycopy(arrayOfByte, 0, paramArrayOfByte, paramInt1, paramInt2);

		return paramInt1 + paramInt2;
	}

	public static final int writeOctalTerminated(long paramLong, byte[] paramArrayOfByte, int paramInt1, int paramInt2)
	{
		// Swaps the last two bytes to NUL then space, e.g. 8, len 6 gives "  10\0 ".
		formatOctal(paramLong, paramArrayOfByte, paramInt1, paramInt2);

		paramArrayOfByte[(paramInt1 + paramInt2 - 1)] = 32;
		paramArrayOfByte[(paramInt1 + paramInt2 - 2)] = 0;

		return paramInt1 + paramInt2;
	}

	/**
	 * Each byte adds as unsigned 0..255, so 0xFF adds 255, not -1.
	 */
	public static final long checksum(byte[] paramArrayOfByte)
	{
		long l = 0L;

		for (int i = 0; i < paramArrayOfByte.length; i++)
		{
			l += 255 & paramArrayOfByte[i];
		}

		return l;
	}
}
