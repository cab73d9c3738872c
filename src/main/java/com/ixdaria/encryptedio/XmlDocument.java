package com.ixdaria.encryptedio;

/**
 * What XmlParser returns: an element whose only child is the document's root element.
 */
public class XmlDocument extends XmlElement
{
	public XmlDocument()
	{
		super("#document");
	}
}
