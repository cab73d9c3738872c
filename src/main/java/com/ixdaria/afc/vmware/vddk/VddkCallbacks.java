package com.ixdaria.afc.vmware.vddk;

/**
 * Receives the log and error lines the VDDK native library reports through VddkLibNative.
 */
public interface VddkCallbacks
{
	public void onLog(String message);

	public void onError(String message);
}
