package com.ixdaria.backup;

/**
 * Thrown when a reply holds an XML tag that is not expected where it stands.
 */
public class XmlTagException extends Exception
{
	public XmlTagException(String message)
	{
		super(message);
	}
}
