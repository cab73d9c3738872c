/*
 * Delta error naming the rejected block size; e.g. 0 gives "[DeltaExpt.InvalidBlockSize]
 * BlockSize=0 is invalid".
 */
package com.ixdaria.obc;

public class InvalidBlockSizeException extends DeltaException
{
	public InvalidBlockSizeException(int blockSize)
	{
		super(new StringBuffer().append("[DeltaExpt.InvalidBlockSize] BlockSize=").append(
						Integer.toString(blockSize)).append(" is invalid").toString());
	}
}
