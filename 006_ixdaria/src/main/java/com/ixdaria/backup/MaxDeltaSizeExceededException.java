/*
 * DeltaBuilder throws this when its running delta size exceeds the limit, checked on each loop
 * pass.
 */
package com.ixdaria.backup;

public class MaxDeltaSizeExceededException extends DeltaException
{
	public MaxDeltaSizeExceededException(long maxDeltaSize)
	{
		super("[DeltaExpt.MaxDeltaSizeExceeded] Maximum delta size " + maxDeltaSize + " exceeded");
	}
}
