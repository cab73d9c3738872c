package com.ixdaria.backup;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Turns a name into one a file system takes: its UTF-8 bytes URL-encoded ("a/b:c*" becomes
 * "a%2Fb%3Ac%2A").
 */
public class FileNameEncoder
{
	public static String encode(String name)
	{
		try
		{
			// URLEncoder leaves "*" as it is, which no Windows name may hold.
			return URLEncoder.encode(name, "UTF-8").replace("*", "%2A");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e.toString());
		}
	}
}
