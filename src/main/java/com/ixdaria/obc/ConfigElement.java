package com.ixdaria.obc;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One &lt;Key name="..."&gt; of the settings XML with its values, looked up by name, and the keys
 * inside it.
 */
public class ConfigElement implements XmlElementParent
{
	private final String name;

	private final Map attributes = new LinkedHashMap();

	private final ArrayList children = new ArrayList();

	public ConfigElement(String name)
	{
		this.name = name;
	}

	public final String getName()
	{
		return name;
	}

	/**
	 * Null when the key has no value of that name.
	 */
	public final AttributeNode getAttribute(String attributeName)
	{
		return (AttributeNode) attributes.get(attributeName);
	}

	/**
	 * A value of a name the key has already replaces it.
	 */
	public final void addAttribute(AttributeNode attribute)
	{
		attributes.put(attribute.getName(), attribute);
	}

	public final Collection getAttributes()
	{
		return attributes.values();
	}

	public final Collection getChildren()
	{
		return children;
	}

	public final void addChild(ConfigElement child)
	{
		children.add(child);
	}

	protected final void clearAttributes()
	{
		attributes.clear();
	}

	public void writeTo(Writer out) throws IOException
	{
		out.write("<Key name=\"" + AttributeNode.escape(name) + "\">");
		for (Iterator i = attributes.values().iterator(); i.hasNext();)
		{
			((AttributeNode) i.next()).writeTo(out);
		}
		for (int i = 0; i < children.size(); i++)
		{
			((ConfigElement) children.get(i)).writeTo(out);
		}
		out.write("</Key>");
	}
}
