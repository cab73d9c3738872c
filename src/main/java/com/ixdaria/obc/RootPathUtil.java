package com.ixdaria.obc;

import java.io.File;
import java.io.IOException;

/**
 * Root paths in one form, so that two spellings of one folder give the same text.
 */
public class RootPathUtil
{
	/**
	 * The canonical form of the path: absolute, with no "." or ".." parts and no separator at
	 * its end, as "C:\obm" for "c:\obm\bin\..\".
	 */
	public static String normalize(String path) throws IOException
	{
		return new File(path).getCanonicalPath();
	}
}
