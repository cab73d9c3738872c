package com.ixdaria.obc;

import com.ixdaria.backup.AppConstants;

/**
 * Names the server's request pages and the client's own system, as the request classes of this
 * package build them: a request is a path prefix, the request name, a dot and the page extension,
 * e.g. "LogWarn.do".
 */
public class LogConstants
{
	/** Extension of the server's request pages. */
	public static final String EXTENSION = AppConstants.REQUEST_EXT;

	public static final String FILE_EXTENSION = EXTENSION;
	public static final String LOG_EXTENSION = EXTENSION;
	public static final String FILE_INFIX = EXTENSION;
	public static final String NAME_PART = EXTENSION;
	public static final String NAME_SEPARATOR = EXTENSION;
	public static final String NAME_TAG = EXTENSION;
	public static final String LOG_TAG = EXTENSION;
	public static final String LOG_TYPE = EXTENSION;
	public static final String SUFFIX = EXTENSION;
	public static final String extension = EXTENSION;
	public static final String logBaseName = EXTENSION;
	public static final String logType = EXTENSION;
	public static final String pageSuffix = EXTENSION;

	/** Sent to the server in the "os" parameter, and tells the Windows versions apart. */
	public static final String osName = AppConstants.OS_NAME;

	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
}
