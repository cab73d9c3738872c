/*
 * A checked error naming the rejected size; DeltaOptions.setBlockSize catches it.
 */
package com.ixdaria.backup;

public class InvalidBlockSizeException extends DeltaException
{
	public InvalidBlockSizeException(final int blockSize)
	{
		super("[DeltaExpt.InvalidBlockSize] BlockSize=" + Integer.toString(blockSize) + " is invalid");
	}
}
