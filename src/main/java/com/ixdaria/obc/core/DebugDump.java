package com.ixdaria.obc.core;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

/**
 * Debug dumps of the server's requests and replies into files.
 */
public class DebugDump
{
	/**
	 * Writes the URL and each parameter, NAME=value a line.
	 */
	public static void dumpRequest(String url, Map params, String path) throws IOException
	{
		PrintWriter out = new PrintWriter(new FileOutputStream(path));
		try
		{
			out.println(url);
			for (Iterator iter = params.entrySet().iterator(); iter.hasNext();)
			{
				Map.Entry entry = (Map.Entry) iter.next();
				out.println(entry.getKey() + "=" + entry.getValue());
			}
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Copies the stream into the file, to its end; the stream is left open.
	 */
	public static void saveToFile(InputStream in, String path) throws IOException
	{
		OutputStream out = new FileOutputStream(path);
		try
		{
			byte[] buff = new byte[8192];
			for (int n; (n = in.read(buff)) != -1;)
			{
				out.write(buff, 0, n);
			}
		}
		finally
		{
			out.close();
		}
	}

	public static void dumpStream(InputStream in, String path) throws IOException
	{
		saveToFile(in, path);
	}

	public static void spool(InputStream in, String path) throws IOException
	{
		saveToFile(in, path);
	}

	/**
	 * Copies the stream into the file and closes it; the file is read back in its place.
	 */
	public static InputStream spoolToFile(InputStream in, String path) throws IOException
	{
		try
		{
			saveToFile(in, path);
		}
		finally
		{
			in.close();
		}
		return new FileInputStream(path);
	}
}
