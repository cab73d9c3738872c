package com.ixdaria.obc;

import java.util.ArrayList;
import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads settings XML, &lt;Setting&gt;&lt;Key name="..."&gt;&lt;Value type name data/&gt;…&lt;/Key&gt;…&lt;/Setting&gt;,
 * into the items of a loader; a key inside a key becomes its child. A key named after a settings class of the product (a BaseObject
 * with a constructor taking no arguments) is read into an object of that class, which then takes
 * its fields from the values (postRead); any other key is kept as a BaseObject of its name.
 */
public class SettingsXmlHandler extends DefaultHandler
{
	private final Collection items;

	private final XmlElementParent parent;

	/** The keys open at the current point, innermost last. */
	private final ArrayList keys = new ArrayList();

	/**
	 * The keys read go into the loader's items; parent, when not null, takes the values found
	 * outside any key.
	 */
	public SettingsXmlHandler(SaxLoader loader, XmlElementParent parent)
	{
		this.items = SaxLoader.itemsOf(loader);
		this.parent = parent;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		if ("Key".equals(qName))
		{
			String name = attributes.getValue("name");
			if (name == null)
			{
				throw new SAXException("Key without name");
			}
			keys.add(newKey(name));
		}
		else if ("Value".equals(qName))
		{
			XmlElementParent owner = keys.isEmpty() ? parent : (XmlElementParent) keys.get(keys.size() - 1);
			if (owner != null)
			{
				AttributeNode value = new AttributeNode(owner);
				value.startElement(uri, localName, qName, attributes);
				owner.addAttribute(value);
			}
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if ("Key".equals(qName) && !keys.isEmpty())
		{
			BaseObject key = (BaseObject) keys.remove(keys.size() - 1);
			try
			{
				key.postRead();
			}
			catch (Exception e)
			{
				throw new SAXException(e.getMessage());
			}
			if (keys.isEmpty())
			{
				items.add(key);
			}
			else
			{
				((BaseObject) keys.get(keys.size() - 1)).addChild(key);
			}
		}
	}

	/**
	 * Only classes of the product's packages that are BaseObjects are made; the class is not
	 * initialized before that is known.
	 */
	private static BaseObject newKey(String name)
	{
		if (name.startsWith("com.ixdaria."))
		{
			try
			{
				Class c = Class.forName(name, false, SettingsXmlHandler.class.getClassLoader());
				if (BaseObject.class.isAssignableFrom(c))
				{
					return (BaseObject) c.getDeclaredConstructor().newInstance();
				}
			}
			catch (Exception e)
			{
				// not a settings class of this build: kept by name
			}
		}
		return new BaseObject(name);
	}
}
