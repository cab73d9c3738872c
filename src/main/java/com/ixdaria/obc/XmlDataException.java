/*
 * A checked exception holding just a message string, without a cause.
 */
package com.ixdaria.obc;

public class XmlDataException extends Exception
{
	public XmlDataException(String message)
	{
		super(message);
	}
}
