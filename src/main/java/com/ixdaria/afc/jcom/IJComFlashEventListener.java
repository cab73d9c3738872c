package com.ixdaria.afc.jcom;

/**
 * Receives the events of a native Flash control; the names are those of the control's own events.
 */
public interface IJComFlashEventListener {
	public void OnReadyStateChange(long state);

	public void OnProgress(long percent);

	public void FSCommand(String command, String args);
}
