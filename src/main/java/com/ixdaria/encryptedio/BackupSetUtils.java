package com.ixdaria.encryptedio;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The named fields of a server request, in the order they were added. They are posted as the
 * request body in the form the transport declares (application/x-www-form-urlencoded, UTF-8):
 * NAME=value&amp;NAME=value; a field of bytes (a profile's XML) is sent as its UTF-8 text.
 */
public class BackupSetUtils
{
	/**
	 * Fields in the order they were added, each a {name, value} pair.
	 */
	private final ArrayList fields = new ArrayList();

	public void add(String name, String value)
	{
		fields.add(new String[] {name, value});
	}

	public void add(String name, byte[] value)
	{
		add(name, new String(value, StandardCharsets.UTF_8));
	}

	/**
	 * Replaces the value of the named field, or adds the field when there is none.
	 */
	public void set(String name, String value)
	{
		for (Iterator iter = fields.iterator(); iter.hasNext();)
		{
			String[] field = (String[]) iter.next();
			if (field[0].equals(name))
			{
				field[1] = value;
				return;
			}
		}
		add(name, value);
	}

	/**
	 * Size in bytes of the body write writes.
	 */
	public int size()
	{
		return toBytes().length;
	}

	/**
	 * Writes the fields as the request body and returns the number of bytes written.
	 */
	public int write(OutputStream out) throws IOException
	{
		byte[] body = toBytes();
		out.write(body);
		return body.length;
	}

	private byte[] toBytes()
	{
		StringBuilder buff = new StringBuilder();
		for (Iterator iter = fields.iterator(); iter.hasNext();)
		{
			String[] field = (String[]) iter.next();
			// A field whose value is null is left out.
			if (field[1] == null)
			{
				continue;
			}
			if (buff.length() > 0)
			{
				buff.append("&");
			}
			buff.append(URLEncoder.encode(field[0], StandardCharsets.UTF_8));
			buff.append("=");
			buff.append(URLEncoder.encode(field[1], StandardCharsets.UTF_8));
		}
		return buff.toString().getBytes(StandardCharsets.UTF_8);
	}
}
