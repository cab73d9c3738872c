package com.ixdaria.backup;

import java.util.Enumeration;

/**
 * A node of a parsed XML reply (see XmlNode and XmlParser): its name, text value, child nodes
 * and attributes.
 */
public interface ChecksumEntry
{
	public String getName();

	public String getValue();

	public boolean isLeaf();

	public Enumeration getChildren();

	public Enumeration getAttributeNames();

	/**
	 * @return the attribute's value, or null when the node has no such attribute
	 */
	public String getAttribute(String name);

	public default String getTagName()
	{
		return getName();
	}

	public default String getText()
	{
		return getValue();
	}
}
