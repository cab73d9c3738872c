package com.ixdaria.obc;

/**
 * The string helpers of FileNames (com.ixdaria.afc.util.StringUtil) under the name most obc
 * classes use.
 */
public class StringUtil extends FileNames
{
	/**
	 * The folder part of a slash-separated path, with its trailing slash: "/a/b/c.vmx" gives
	 * "/a/b/"; a path without a slash gives "".
	 */
	public static String splitPrefix(String path)
	{
		return path.substring(0, path.lastIndexOf('/') + 1);
	}

	/**
	 * The name after the last slash: "/a/b/c.vmx" gives "c.vmx".
	 */
	public static String splitPostfix(String path)
	{
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
