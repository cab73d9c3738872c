package com.ixdaria.encryptedio;

/**
 * Hears the filter dialog (JOBMCDPDialog) confirm a filter: a new one added, or one edited.
 */
public interface CdpEvent
{
	void filterAdded(FileFilter filter);

	void filterUpdated(FileFilter filter);
}
