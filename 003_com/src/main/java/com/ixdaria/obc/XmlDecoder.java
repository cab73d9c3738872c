/*
 * Static helpers that read a parsed ConfigSource tree: getTitle gives an element's tag name,
 * getNames its children, getValues its attribute names, getValue one attribute's value and
 * getDescription a child's text. Checks that fail throw UnspecifiedException2 naming the method
 * and the tag.
 */
package com.ixdaria.obc;

import java.util.Enumeration;

public class XmlDecoder extends XmlParser
{
	/**
	 * @param elem The parsed XML document
	 * @param tagName The name of the tag
	 * @return The string if given tag exists
	 * @exception UnspecifiedException2 General error
	 */
	public static final String getStringTag(ConfigSource elem, String tagName) throws UnspecifiedException2
	{
		if ( elem == null || elem.getTitle() == null)
			throw new UnspecifiedException2("XmlDecoder.GetStringTag: ParsedXML is null for tag="+tagName);

		// Only the first child's description is returned; a matching tag with no children gives an
		// empty string.
		if ( elem.getTitle().compareTo(tagName) == 0)
		{
			Enumeration temp = (Enumeration) elem.getNames();
			if (temp.hasMoreElements())
			{
				ConfigSource next = (ConfigSource) temp.nextElement();
				return next.getDescription();
			}
			return "";
		}
		else
			throw new UnspecifiedException2("XmlDecoder.GetStringTag: "+tagName+" tag is missing");

	}

	public static final String getAttribute(ConfigSource elem, String attrib)
		throws UnspecifiedException2
	{
		if ( elem==null)
			throw new UnspecifiedException2("XmlDecoder.GetAttribute: ParsedXML is null where getting attrib="+attrib);

		String data;
		Enumeration temp = elem.getValues();
		// A linear scan by exact name match; a missing attribute gives null rather than an
		// exception.
		while ( temp.hasMoreElements())
		{
			data = (String) temp.nextElement();
			if ( data.compareTo( attrib) == 0)
				return elem.getValue(data);
		}
		return null;     /* Not found attrib */
	}

	public static final void checkTagName(ConfigSource elem, String tagName) throws UnspecifiedException2
	{
		if (elem == null)
			throw new UnspecifiedException2("XmlDecoder.CheckTagName: ParsedXML is null where check Tag="+tagName);
		if ( elem.getTitle().compareTo(tagName) != 0)
		{
			// An Err tag found in place of the expected one is reported as an error document
			// rather than as a missing tag.
			if (elem.getTitle().compareTo("Err")==0)
				throw new UnspecifiedException2("XmlDecode.CheckTagName: Error tag is encountered in XML document.");
			else
				throw new UnspecifiedException2("XmlDecode.CheckTagName: "+tagName+" tag is missing.");
		}
	}

	public static final String getTagName(ConfigSource elem) throws UnspecifiedException2
	{
		if (elem == null)
			throw new UnspecifiedException2("XmlDecoder.getTagName: ParsedXML is null");
		return elem.getTitle();
	}

	public static final ConfigSource getFirstChild(ConfigSource elem)
	{
		// Expects a non-null element with at least one child.
		return (ConfigSource)((Enumeration)elem.getNames()).nextElement();
	}

	public static final Enumeration getChildren(ConfigSource elem)
	{
		return elem.getNames();
	}
}
