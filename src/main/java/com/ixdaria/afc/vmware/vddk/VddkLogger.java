package com.ixdaria.afc.vmware.vddk;

/**
 * Receives the log lines of a VddkConnection.
 */
public interface VddkLogger
{
	public void log(String message);
}
