package com.ixdaria.encryptedio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The named fields of a server request, in the order they were added. They are posted as the
 * request body in the form the transport declares (application/x-www-form-urlencoded, UTF-8):
 * header, NAME=value&amp;NAME=value&amp; (each field writes itself, see {@link RequestField}), footer;
 * a field of bytes (a profile's XML) is sent as its UTF-8 text.
 */
public class BackupSetUtils
{
	/**
	 * Written before and after the fields; a form body has neither, so both are empty.
	 */
	protected byte[] header = new byte[0];

	protected byte[] footer = new byte[0];

	/**
	 * Fields in the order they were added, each a {@link RequestField}.
	 */
	protected final ArrayList fields = new ArrayList();

	public void add(String name, String value)
	{
		fields.add(new RequestField(name, value));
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
			RequestField field = (RequestField) iter.next();
			if (field.getName().equals(name))
			{
				field.setValue(value);
				return;
			}
		}
		add(name, value);
	}

	public void set(String name, long value)
	{
		set(name, Long.toString(value));
	}

	/**
	 * The value of the named field, null when there is none.
	 */
	public String getString(String name)
	{
		for (Iterator iter = fields.iterator(); iter.hasNext();)
		{
			RequestField field = (RequestField) iter.next();
			if (field.getName().equals(name))
			{
				return field.getValue();
			}
		}
		return null;
	}

	/**
	 * Reads a body that write wrote (a block kept in a file) back into the fields: each field of it
	 * is set, in its order, its files (FILE1, FILE1_DATA ...) as fields of their own, so that write
	 * sends the same body again.
	 */
	public void parse(InputStream in) throws IOException
	{
		byte[] body = in.readAllBytes();
		String[] pairs = new String(body, header.length, body.length - header.length - footer.length, StandardCharsets.UTF_8).split("&");
		for (int i = 0; i < pairs.length; i++)
		{
			int eq = pairs[i].indexOf('=');
			if (eq > 0)
			{
				set(URLDecoder.decode(pairs[i].substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pairs[i].substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	/**
	 * Removes every field.
	 */
	public void clear()
	{
		fields.clear();
	}

	/**
	 * Size in bytes of the body write writes.
	 */
	public int size()
	{
		int size = header.length + footer.length;
		for (Iterator iter = fields.iterator(); iter.hasNext();)
		{
			size += ((RequestField) iter.next()).size();
		}
		return size;
	}

	/**
	 * Writes the header, the fields and the footer as the request body and returns the number of
	 * bytes written.
	 */
	public int write(OutputStream out) throws IOException
	{
		out.write(header);
		int len = header.length;
		for (Iterator iter = fields.iterator(); iter.hasNext();)
		{
			len += ((RequestField) iter.next()).write(out);
		}
		out.write(footer);
		return len + footer.length;
	}
}
