/*
 * IndexException subtype for a corrupted index, which can also carry the underlying cause.
 */
package com.ixdaria.obc;

public class CorruptedIndexException extends IndexException
{
    public CorruptedIndexException(String str)
    {
        super(str);
    }

	public CorruptedIndexException(String str, Throwable cause)
	{
		super(str, cause);
	}
}
