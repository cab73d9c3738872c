/*
 * A cancellation check whose isCancelled returns true on every call.
 */
package com.ixdaria.backup;

class AlwaysCancelled implements CancelCheck {

	public boolean isCancelled() {
		return true;
	}
}
