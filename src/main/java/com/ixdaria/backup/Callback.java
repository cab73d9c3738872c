package com.ixdaria.backup;

/**
 * Told the status a running backup left in its running file before the file is removed.
 */
public interface Callback
{
	void onStatus( String status );
}
