/*
 * Thrown by DeltaBuilder once the total written command length exceeds its limit.
 */
package com.ixdaria.encryptedio;

public class MaxDeltaSizeExceededException extends DeltaException
{
	public MaxDeltaSizeExceededException(long maxSize)
	{
		super("[DeltaExpt.MaxDeltaSizeExceeded] Maximum delta size " + maxSize + " exceeded");
	}
}
