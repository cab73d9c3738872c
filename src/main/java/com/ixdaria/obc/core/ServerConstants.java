package com.ixdaria.obc.core;

import com.ixdaria.backup.AppConstants;

/**
 * Constants of the backup server's request stubs.
 */
public class ServerConstants
{
	/**
	 * The extension of a stub name, as in "EndBackup." + STUB_SUFFIX.
	 */
	public static final String STUB_SUFFIX = AppConstants.REQUEST_EXT;
}
