package com.ixdaria.obc.core;

import com.ixdaria.backup.AppConstants;

/**
 * Constants of the client's request paths under the names the 006 classes use.
 */
public class CoreConstants
{
	/**
	 * The extension of a request name, as in "CopyFile." + FILE_SUFFIX.
	 */
	public static final String REQUEST_SUFFIX = AppConstants.REQUEST_EXT;
	public static final String FILE_SUFFIX = AppConstants.REQUEST_EXT;

	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
}
