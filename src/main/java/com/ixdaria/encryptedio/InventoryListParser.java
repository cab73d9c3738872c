package com.ixdaria.encryptedio;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects from a VMware team file (.vmtm) the files it lists: each element's text or attribute
 * value that names a configuration file of the team (".vmtm", ".xml").
 */
class InventoryListParser extends DefaultHandler
{
	protected final VmHost host;

	protected final List files;

	private StringBuffer text = new StringBuffer();

	InventoryListParser(VmHost host, List files)
	{
		this.host = host;
		this.files = files;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		text.setLength(0);
		for (int i = 0; i < attributes.getLength(); i++)
		{
			found(attributes.getValue(i).trim());
		}
	}

	public void characters(char[] ch, int start, int length)
	{
		text.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName)
	{
		found(text.toString().trim());
		text.setLength(0);
	}

	/**
	 * Adds the value when it names a file this parser collects.
	 */
	protected void found(String value)
	{
		String lower = value.toLowerCase(java.util.Locale.US);
		if ((lower.endsWith(".vmtm") || lower.endsWith(".xml")) && !files.contains(value))
		{
			files.add(value);
		}
	}
}
