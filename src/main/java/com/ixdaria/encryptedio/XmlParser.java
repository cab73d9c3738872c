package com.ixdaria.encryptedio;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads a server reply or an info file into XmlElement nodes. Text that is only white space
 * between elements is dropped, so a node's first child is its first element whichever way the
 * document is laid out. External entities are not read.
 */
public class XmlParser
{
	public static XmlDocument parse(InputStream in) throws BackupException
	{
		return parse(new InputSource(in));
	}

	public static XmlDocument parse(Reader reader) throws BackupException
	{
		return parse(new InputSource(reader));
	}

	private static XmlDocument parse(InputSource source) throws BackupException
	{
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			XmlDocument doc = new XmlDocument();
			doc.addChild(convert(f.newDocumentBuilder().parse(source).getDocumentElement()));
			return doc;
		}
		catch (Exception e)
		{
			throw new BackupException("[XmlParser.parse] " + e.getMessage());
		}
	}

	private static XmlElement convert(Element e)
	{
		XmlElement x = new XmlElement(e.getTagName());
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
			x.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
				x.addChild(convert((Element) n));
			else if ((n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
				&& n.getNodeValue().trim().length() > 0)
				x.addChild(new XmlText(n.getNodeValue()));
		}
		return x;
	}

	/** The first child element, or null when there is none. */
	public static XmlElement getFirstChild(XmlElement e)
	{
		java.util.Enumeration children = e.elements();
		return children.hasMoreElements() ? (XmlElement) children.nextElement() : null;
	}

	public static String getName(XmlElement e)
	{
		return e.getName();
	}

	public static String getChildText(XmlElement e, String childName)
	{
		return e.getChildText(childName);
	}

	public static String getAttribute(XmlElement e, String key)
	{
		return e.getAttribute(key);
	}

	/**
	 * @throws BackupException when the element is missing or has another name
	 */
	public static void checkName(XmlElement e, String name) throws BackupException
	{
		if (e == null || !name.equals(e.getName()))
			throw new BackupException("[XmlParser.checkName] Expected <" + name + "> but found "
				+ (e == null ? "nothing" : "<" + e.getName() + ">"));
	}

	/** Same as checkName. */
	public static void checkTag(XmlElement e, String name) throws BackupException
	{
		checkName(e, name);
	}

	/** Same as checkName. */
	public static void checkTagName(XmlElement e, String name) throws BackupException
	{
		checkName(e, name);
	}
}
