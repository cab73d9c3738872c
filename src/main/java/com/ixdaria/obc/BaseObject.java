package com.ixdaria.obc;

import java.io.IOException;
import java.io.Writer;

/**
 * Base of the objects read from the settings XML: each carries the namespace (its class name) it
 * was stored under, so readers can pick their own items out of a loaded list. A subclass writes
 * its fields as values in preWrite and takes them back in postRead.
 */
public class BaseObject extends ConfigElement
{
	private final String namespace;

	public BaseObject(String namespace)
	{
		super(namespace);
		this.namespace = namespace;
	}

	public final String getNamespace()
	{
		return namespace;
	}

	/**
	 * Puts the fields into the values before the object is written.
	 */
	protected void preWrite()
	{
	}

	/**
	 * Takes the fields from the values just read.
	 */
	protected void postRead() throws Exception
	{
	}

	protected final void beginWrite()
	{
		clearAttributes();
	}

	protected final void writeString(String tag, String value)
	{
		addAttribute(new AttributeNode(this, "string", tag, value));
	}

	protected final void writeLong(String tag, long value)
	{
		addAttribute(new AttributeNode(this, "long", tag, Long.toString(value)));
	}

	/**
	 * Null when there is no value of the tag.
	 */
	protected final String readString(String tag)
	{
		AttributeNode value = getAttribute(tag);
		return (value == null) ? null : value.getValue();
	}

	/**
	 * 0 when there is no value of the tag.
	 */
	protected final long readLong(String tag)
	{
		String value = readString(tag);
		return (value == null || "".equals(value)) ? 0L : Long.parseLong(value);
	}

	public void writeTo(Writer out) throws IOException
	{
		preWrite();
		super.writeTo(out);
	}
}
