/*
 * Thrown by DeltaOptions.validateBlockSize for sizes missing from validBlockSizes; message names
 * it.
 */
package com.ixdaria.encryptedio;

public class InvalidBlockSizeException extends DeltaException
{
	public InvalidBlockSizeException(int blockSize)
	{
		super("[DeltaExpt.InvalidBlockSize] BlockSize=" + Integer.toString(blockSize) + " is invalid");
	}
}
