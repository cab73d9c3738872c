/*
 * A checked, message-only exception that XmlNodeHelper throws on parse failures, wrong tags and
 * missing children.
 */
package com.ixdaria.obc;

public class XmlParseException extends Exception
{
	public XmlParseException(String message)
	{
		super(message);
	}
}
