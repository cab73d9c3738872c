package com.ixdaria.obc;

import java.io.InputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Reads the XmlElement trees XmlParser builds: parses a document without the whitespace-only text
 * between elements (so a child is the next element, as written), and checks and reads names and
 * text.
 */
public class XmlNodeHelper
{
	/**
	 * @return the document node of the UTF-8 stream
	 */
	public static XmlElement parse(InputStream in)
		throws XmlParseException
	{
		try
		{
			return prune((XmlElement) XmlParser.parseInputStream(in));
		}
		catch (UnspecifiedException e)
		{
			throw new XmlParseException(e.getMessage());
		}
	}

	public static XmlElement parseStream(InputStream in)
		throws XmlParseException
	{
		return parse(in);
	}

	public static XmlElement parseReader(Reader in)
		throws XmlParseException
	{
		try
		{
			return prune((XmlElement) XmlParser.parseReader(in));
		}
		catch (UnspecifiedException e)
		{
			throw new XmlParseException(e.getMessage());
		}
	}

	/**
	 * A copy of node without the text children that are only whitespace.
	 */
	private static XmlElement prune(XmlElement node)
		throws XmlParseException
	{
		if (node == null)
		{
			throw new XmlParseException("[XmlNodeHelper.parse] No document");
		}
		XmlElement copy = new XmlElement(node.getType());
		copy.setName(node.getName());
		copy.setContent(node.getText());
		Hashtable attributes = new Hashtable();
		for (Enumeration names = node.getValues(); names.hasMoreElements();)
		{
			String name = (String) names.nextElement();
			attributes.put(name, node.getValue(name));
		}
		copy.setAttributes(attributes);
		for (Enumeration children = node.getChildren(); children.hasMoreElements();)
		{
			XmlElement child = (XmlElement) children.nextElement();
			if (child.getType() != 4 || child.getText().trim().length() > 0)
			{
				copy.addChild(prune(child));
			}
		}
		return copy;
	}

	public static XmlElement getFirstChild(XmlElement node)
		throws XmlParseException
	{
		Enumeration children = node.getChildren();
		if (!children.hasMoreElements())
		{
			throw new XmlParseException("[XmlNodeHelper.getFirstChild] Tag='" + node.getName() + "' has no child");
		}
		return (XmlElement) children.nextElement();
	}

	public static String getName(XmlElement node)
	{
		return node.getName();
	}

	public static void checkTag(XmlElement node, String name)
		throws XmlParseException
	{
		if (!name.equals(node.getName()))
		{
			throw new XmlParseException("[XmlNodeHelper.checkTag] Tag='" + node.getName() + "' found, '" + name + "' expected");
		}
	}

	public static void assertName(XmlElement node, String name)
		throws XmlParseException
	{
		checkTag(node, name);
	}

	/**
	 * @return the text inside the element of the given name, "" when it has none
	 */
	public static String getChildText(XmlElement node, String name)
		throws XmlParseException
	{
		checkTag(node, name);
		StringBuffer text = new StringBuffer();
		for (Enumeration children = node.getChildren(); children.hasMoreElements();)
		{
			XmlElement child = (XmlElement) children.nextElement();
			if (child.getType() == 4 || child.getType() == 8)
			{
				text.append(child.getText());
			}
		}
		return text.toString();
	}
}
