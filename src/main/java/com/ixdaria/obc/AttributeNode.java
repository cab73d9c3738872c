/*
 * Holds one typed, named value of a settings key: startElement fills it from the attributes of a
 * parsed Value element, and writeTo writes it back as the same element with each field escaped.
 */
package com.ixdaria.obc;

import java.io.IOException;
import java.io.Writer;

import org.xml.sax.Attributes;

/**
 * One &lt;Value type="..." name="..." data="..."/&gt; of a key in the settings XML.
 */
public class AttributeNode
{
	private final XmlElementParent parent;

	private String type;

	private String name;

	private String value;

	private boolean inheritParentAttribute;

	public AttributeNode(XmlElementParent parent)
	{
		this.parent = parent;
	}

	public AttributeNode(XmlElementParent parent, String type, String name, String value)
	{
		this(parent);
		this.type = type;
		this.name = name;
		this.value = value;
	}

	public final XmlElementParent getParent()
	{
		return parent;
	}

	/**
	 * Takes the type, name and data of the Value element; a missing data keeps the value.
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		type = attributes.getValue("type");
		name = attributes.getValue("name");
		// Without a data attribute, the value set earlier by the four-argument constructor or
		// setValue stays; type and name, by contrast, become null when they are absent.
		if (attributes.getValue("data") != null)
		{
			value = attributes.getValue("data");
		}
	}

	public final String getType()
	{
		return type;
	}

	public final String getName()
	{
		return name;
	}

	public final String getValue()
	{
		return value;
	}

	public final void setValue(String value)
	{
		this.value = value;
	}

	public final boolean isInheritParentAttribute()
	{
		return inheritParentAttribute;
	}

	public final void setInheritParentAttribute(boolean inheritParentAttribute)
	{
		this.inheritParentAttribute = inheritParentAttribute;
	}

	public void writeTo(Writer out) throws IOException
	{
		// A null field is written as an empty attribute, since escape turns null into "".
		out.write("<Value type=\"" + escape(type) + "\" name=\"" + escape(name) + "\" data=\"" + escape(value) + "\"/>");
	}

	static String escape(String s)
	{
		if (s == null)
		{
			return "";
		}
		// The ampersand is replaced first so the entities added after it are not escaped again;
		// for example a<"b becomes a&lt;&quot;b, not a&amp;lt;&amp;quot;b.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
