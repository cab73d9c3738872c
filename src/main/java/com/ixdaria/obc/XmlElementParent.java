package com.ixdaria.obc;

/**
 * A node of the settings XML that keeps the value nodes read inside it.
 */
public interface XmlElementParent
{
	void addAttribute(AttributeNode attribute);
}
