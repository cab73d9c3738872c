package com.ixdaria.obc.core;

import com.ixdaria.backup.AppConstants;

/**
 * Constants of the backup server's servlets.
 */
public class ServletConstants
{
	/**
	 * The extension of a servlet name, as in "DeletedFile." + EXTENSION.
	 */
	public static final String EXTENSION = AppConstants.REQUEST_EXT;
}
