package com.ixdaria.encryptedio;

/**
 * A text child of an XmlElement.
 */
public class XmlText
{
	private final String text;

	public XmlText(String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
	}

	public String toString()
	{
		return text;
	}
}
