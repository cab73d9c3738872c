package com.ixdaria.backup;

/**
 * Listener that discards every info, warning and error event.
 */
public class NullLogListener extends LogListenerBase {

	public void onInfo(ValueEvent e) {
		// do nothing
	}

	public void onWarn(ValueEvent e) {
		// do nothing
	}

	public void onError(ValueEvent e) {
		// do nothing
	}
}
