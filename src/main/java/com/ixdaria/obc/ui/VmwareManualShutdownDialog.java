package com.ixdaria.obc.ui;

/**
 * Asks the user to shut a virtual machine down by hand before its restore goes on.
 */
public interface VmwareManualShutdownDialog
{
	/**
	 * Shows the request; 0 means retry (the machine is shut down now), 1 means cancel.
	 */
	int showRequest(String title, String msg);
}
