package com.ixdaria.vmhost;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One element of a parsed XML file: its tag name (the value), its attributes and its child
 * elements in document order.
 */
public class XmlTag
{
	private final String value;
	private final Hashtable attributes = new Hashtable();
	private final Vector children = new Vector();

	public XmlTag(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * @return the attribute's value, or null if the tag has no such attribute.
	 */
	public String getAttribute(String name)
	{
		return (String) attributes.get(name);
	}

	public void setAttribute(String name, String attributeValue)
	{
		attributes.put(name, attributeValue);
	}

	public void addChild(XmlTag child)
	{
		children.addElement(child);
	}

	public Enumeration getChildren()
	{
		return children.elements();
	}
}
