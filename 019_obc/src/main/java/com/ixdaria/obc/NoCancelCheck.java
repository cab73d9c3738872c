package com.ixdaria.obc;

import com.ixdaria.backup.CancelCheck;

/**
 * Cancellation check that never reports cancellation, for callers that have nothing to cancel.
 */
class NoCancelCheck implements CancelCheck
{
	public boolean isCancelled()
	{
		return false;
	}
}
