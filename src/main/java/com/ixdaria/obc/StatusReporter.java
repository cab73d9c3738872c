package com.ixdaria.obc;

/**
 * Asks the user for an encryption key while files are restored or decrypted.
 */
public interface StatusReporter
{
	/** Shows the prompt again with an empty key. */
	public void clear();

	/** The choice made: 0 cancel, 1 OK, 2 skip, 3 skip all. */
	public int getCount();

	/** The key entered. */
	public String getDescription();
}
