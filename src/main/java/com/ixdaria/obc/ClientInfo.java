package com.ixdaria.obc;

/**
 * The page extension the request classes send to and the client's system and version, under the
 * names the request classes read them (see LogConstants).
 */
public class ClientInfo
{
	public static final String EXTENSION = LogConstants.EXTENSION;

	public static final String PAGE_EXTENSION = EXTENSION;
	public static final String FILE_SUFFIX = EXTENSION;
	public static final String NAME = EXTENSION;
	public static final String name = EXTENSION;
	public static final String extension = EXTENSION;
	public static final String pageExtension = EXTENSION;
	public static final String urlSuffix = EXTENSION;
	public static final String requestSuffix = EXTENSION;
	public static final String logNameSegment = EXTENSION;
	public static final String logSuffix = EXTENSION;

	public static final String OS_NAME = LogConstants.osName;

	public static final String osName = OS_NAME;

	public static String getVersion()
	{
		return Version.fullVersion;
	}
}
