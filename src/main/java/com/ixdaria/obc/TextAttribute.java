package com.ixdaria.obc;

/**
 * A value of the settings XML given as text.
 */
public class TextAttribute extends AttributeNode
{
	public TextAttribute(XmlElementParent parent)
	{
		super(parent);
	}

	public TextAttribute(XmlElementParent parent, String type, String name, String value)
	{
		super(parent, type, name, value);
	}
}
