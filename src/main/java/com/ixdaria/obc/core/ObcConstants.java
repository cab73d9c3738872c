package com.ixdaria.obc.core;

import com.ixdaria.backup.AppConstants;

/**
 * Constants of the client's request paths under the names the 019 classes use.
 */
public class ObcConstants
{
	/**
	 * What follows "UpdatedFile." in a request path: the request extension.
	 */
	public static final String SEPARATOR = AppConstants.REQUEST_EXT;
}
