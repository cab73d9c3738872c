package com.ixdaria.backup;

import org.xml.sax.Attributes;

/**
 * Configuration value holding a text data attribute (the text form of XmlDataHandler).
 */
public class StringConfigValue extends ConfigValue
{
	private String value;

	public StringConfigValue(ConfigKey owner, String name, String value)
	{
		super(owner);
		setName(name);
		this.value = value;
	}

	/**
	 * Reads the name and, when present, the data attribute as the value.
	 */
	public final void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		super.startElement(uri, localName, qName, attributes);
		if (attributes.getValue("data") != null)
		{
			value = attributes.getValue("data");
		}
		setRequired("Y".equals(attributes.getValue("inheritParentAttribute")));
	}

	public final String getValue()
	{
		return value;
	}

	public final void setValue(String value)
	{
		this.value = value;
	}
}
