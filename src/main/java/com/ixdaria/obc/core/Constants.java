package com.ixdaria.obc.core;

import com.ixdaria.backup.AppConstants;

public class Constants
{
	public static final String NEW_LINE = System.getProperty("line.separator");

	/** Extension of the server's request pages, as in "MovedFile.do". */
	public static final String FILE_NAME_SEGMENT = AppConstants.REQUEST_EXT;
}
