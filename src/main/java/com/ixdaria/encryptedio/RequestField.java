package com.ixdaria.encryptedio;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * One named field of a server request. It writes itself in the form the request body is posted
 * in (application/x-www-form-urlencoded, UTF-8) as NAME=value&amp;; a field whose value is null
 * writes nothing.
 */
public class RequestField
{
	private String name;

	private String value;

	public RequestField(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * Size in bytes of what write writes.
	 */
	public int size()
	{
		return toBytes().length;
	}

	/**
	 * Writes the field and returns the number of bytes written.
	 */
	public int write(OutputStream out) throws IOException
	{
		byte[] b = toBytes();
		out.write(b);
		return b.length;
	}

	private byte[] toBytes()
	{
		if (value == null)
		{
			return new byte[0];
		}
		return (URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8) + "&")
			.getBytes(StandardCharsets.UTF_8);
	}
}
