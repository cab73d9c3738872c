package com.ixdaria.afc.util;

/**
 * The options of the account that the user may change from the desktop: the bandwidth limit and
 * the backup and restore thread counts. update throws AccountRestrictionException when the
 * account may not change them.
 */
public interface AccountOption
{
	public void update(String globalBWLimit, String backupThreadCount, String restoreThreadCount)
		throws UtilException;
}
