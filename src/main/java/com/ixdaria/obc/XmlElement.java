package com.ixdaria.obc;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One node of the tree XmlParser builds: the document (type 0), an element (1), a doctype (2),
 * text (4), cdata (8), a processing instruction (16) or a comment (32). Read as a ConfigSource
 * (see XmlDecoder), the title is the tag name, the description the text, the names the child
 * nodes in document order and the values the attribute names.
 */
public class XmlElement implements ConfigSource
{
	private final int type;

	private String name;

	private String content;

	/** Attribute name to value; null when the tag has none. */
	private Hashtable attributes;

	private final Vector children = new Vector();

	public XmlElement(int type)
	{
		this.type = type;
	}

	public final int getType()
	{
		return type;
	}

	public final String getName()
	{
		return name;
	}

	public final void setName(String name)
	{
		this.name = name;
	}

	public final void setContent(String content)
	{
		this.content = content;
	}

	public final void setAttributes(Hashtable attributes)
	{
		this.attributes = attributes;
	}

	public final void addChild(XmlElement child)
	{
		children.addElement(child);
	}

	public final boolean hasNoChildren()
	{
		return children.isEmpty();
	}

	public final String getTitle()
	{
		return name;
	}

	public final String getDescription()
	{
		return content;
	}

	public final String getText()
	{
		return content;
	}

	public final String getTag()
	{
		return name;
	}

	/** The child nodes in document order. */
	public final Enumeration getChildren()
	{
		return children.elements();
	}

	public final Enumeration getNames()
	{
		return children.elements();
	}

	public final Enumeration getValues()
	{
		return attributes == null ? new Vector().elements() : attributes.keys();
	}

	/**
	 * @return the attribute's value, null when the tag does not have it
	 */
	public final String getValue(String attributeName)
	{
		return attributes == null ? null : (String) attributes.get(attributeName);
	}

	public final String getAttribute(String attributeName)
	{
		return getValue(attributeName);
	}
}
