package com.ixdaria.encryptedio;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * An element of a document XmlParser read: its name, attributes and children in document order,
 * the children being XmlElement and XmlText nodes.
 */
public class XmlElement
{
	private final String name;
	private final Map attributes = new HashMap();
	private final Vector children = new Vector();

	public XmlElement(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public String getTag()
	{
		return getName();
	}

	public String getTagName()
	{
		return getName();
	}

	/** The attribute's value, or null when the element has none of that name. */
	public String getAttribute(String key)
	{
		return (String) attributes.get(key);
	}

	/** Same as getAttribute. */
	public String getField(String key)
	{
		return getAttribute(key);
	}

	public void setAttribute(String key, String value)
	{
		attributes.put(key, value);
	}

	public void addChild(Object child)
	{
		children.addElement(child);
	}

	/** All children, elements and text. */
	public Enumeration getChildren()
	{
		return children.elements();
	}

	/** Same as getChildren. */
	public Enumeration children()
	{
		return getChildren();
	}

	/** The child elements only. */
	public Enumeration elements()
	{
		Vector v = new Vector();
		for (int i = 0; i < children.size(); i++)
		{
			if (children.elementAt(i) instanceof XmlElement)
				v.addElement(children.elementAt(i));
		}
		return v.elements();
	}

	public boolean isEmpty()
	{
		return children.isEmpty();
	}

	/** The text children joined. */
	public String getText()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < children.size(); i++)
		{
			if (children.elementAt(i) instanceof XmlText)
				sb.append(((XmlText) children.elementAt(i)).getText());
		}
		return sb.toString();
	}

	/** The text of the first child element of that name, or null when there is none. */
	public String getChildText(String childName)
	{
		for (Enumeration e = elements(); e.hasMoreElements();)
		{
			XmlElement child = (XmlElement) e.nextElement();
			if (child.getName().equals(childName))
				return child.getText();
		}
		return null;
	}
}
