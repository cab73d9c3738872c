package com.ixdaria.afc.vmware.vddk;

/**
 * Receives the log and error lines of a VddkSession.
 */
public interface VddkCallback
{
	public void log(String message);

	public void error(String message);
}
